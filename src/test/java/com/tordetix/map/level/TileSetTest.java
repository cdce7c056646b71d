/*
 * Checks that TileSet picks among tiles of one group in proportion to their weights. The helper
 * makes two tiles of group 0 with the given weights and builds the index. It then draws 40 times
 * from a PseudoRandom seeded with 7, so the counts are the same on every run.
 */
package com.tordetix.map.level;

import static galvafen.sprite.GameTestSupport.square;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.net.MidpRunner;
import com.tordetix.util.PseudoRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileSetTest {
    /** How often each of two group 0 tiles of the given weights is picked in 40 draws. */
    private static int[] picks(int first, int second) throws Exception {
        TileSet tiles = new TileSet(square());
        // Both tiles are in group 0, so every choice is between the two of them.
        tiles.tileIds = new short[] {0, 0};
        tiles.tileWeights = new short[] {(short) first, (short) second};
        // The index is built from the ids and weights, so it must come after both are set.
        tiles.buildIndex();
        PseudoRandom random = new PseudoRandom(7);
        int[] count = new int[2];
        for (int i = 0; i < 40; i++) {
            // The first element of the choice is the tile index, 0 or 1, used to count picks.
            count[tiles.chooseTile(random, 15)[0]]++;
        }
        return count;
    }

    @Test
    public void tilesArePickedByWeight() throws Exception {
        int[] count = picks(3, 1);
        // With weights 3 and 1 the second tile must appear, but less often than the first.
        assertTrue(count[1] > 0 && count[0] > count[1]);
        // a tile of weight 0 is never picked
        assertEquals(40, picks(0, 1)[1]);
    }
}
