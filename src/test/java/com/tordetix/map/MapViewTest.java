/*
 * Checks MapView's path search and draw-list building on maps generated in memory. The map helper
 * builds a passability grid in half tiles, with cell value 2 for open cells and 0 for walls chosen
 * by a predicate. It packs that grid with a small npc archive into a stage, and fills in the map
 * fields. The view helper wraps the data in a MapView whose overlay draws nothing. The tests cover
 * a search whose queue fills up, the waypoints kept around a wall, and the draw list for layer
 * six.
 */
package com.tordetix.map;

import static galvafen.sprite.GameTestSupport.archive;
import static galvafen.sprite.GameTestSupport.sheet;
import static galvafen.sprite.GameTestSupport.square;
import static galvafen.sprite.GameTestSupport.stageHeader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.map.level.MapData;
import com.tordetix.map.level.StageFile;
import com.tordetix.net.MidpRunner;
import com.tordetix.util.LzwEncoder;

import java.io.IOException;
import java.util.function.BiPredicate;

import javax.game.ui.GameCanvas;

import galvafen.sprite.GameTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

    @Before
    public void setUp() {
        new GameTestSupport.Controller();
        // Sprites registered by earlier tests would otherwise carry over.
        SpriteRegistry.clearAll();
    }

    /**
     * A map of cols by rows 16 pixel tiles whose half tiles are all passable (2) but the walls, no
     * layer objects, and one 4 pixel tile image.
     */
    private static MapData map(int cols, int rows, BiPredicate<Integer, Integer> wall) throws IOException {
        // Half tiles make the grid twice the tile count each way; for 4 by 2 tiles that is 8 by 4
        // cells.
        byte[] cells = new byte[cols * 2 * rows * 2];
        for (int i = 0; i < cells.length; i++) {
            // Cell i is at x = i % (cols * 2) and y = i / (cols * 2), the same order the predicate
            // receives.
            cells[i] = (byte) (wall.test(i % (cols * 2), i / (cols * 2)) ? 0 : 2);
        }
        byte[] npc = archive("0.pip", square(), "0.ctn", LzwEncoder.compressBytes(sheet()));
        MapData data = new MapData(new StageFile(archive("0.stg", stageHeader(), "npc.anp", npc,
                "0.mc", LzwEncoder.compressBytes(cells))));
        // Rows come first in tileData, and the pixel size is 16 per tile.
        data.tileData = new byte[rows][cols];
        data.primaryLayer = -1;
        data.attributes = new short[7][0];
        data.width = cols * 16;
        data.height = rows * 16;
        return data;
    }

    private static MapView view(MapData data) {
        return new MapView(data) {
            @Override
            protected void drawOverlay(GameCanvas canvas, int offsetX, int offsetY) {
            }
        };
    }

    @Test
    public void searchThatFillsItsQueueStillFindsTheDetour() throws Exception {
        // 16 by 21 tiles; half-tile row 39 is a wall but for its first column, and the long way
        // round fills the search queue
        MapView view = view(map(16, 21, (x, y) -> y == 39 && x > 0));
        short[][] path = view.findPath(0, 0, 31, 41, (byte) 2);
        assertNotNull(path);
        // The path must still end on the target even after the queue fills.
        assertEquals(31, path[path.length - 1][0]);
        assertEquals(41, path[path.length - 1][1]);
    }

    @Test
    public void waypointsAroundAWallInOneColumnAreKept() throws Exception {
        // half-tile row 1 is a wall from column 0 to 2, so from (1,0) to (1,2) goes round (3,1)
        MapView view = view(map(4, 2, (x, y) -> y == 1 && x < 3));
        short[][] path = view.findPath(1, 0, 1, 2, (byte) 2);
        // Four waypoints, the second being the cell (3, 1) just past the wall's end, so this turn
        // is not dropped.
        assertEquals(4, path.length);
        assertEquals(3, path[1][0]);
        assertEquals(1, path[1][1]);
    }

    @Test
    public void drawListHoldsTheTilesOfLayerSix() throws Exception {
        MapData data = map(4, 2, (x, y) -> false);
        data.attributes[6] = new short[] {0, 10, 10, 0};
        MapView view = view(data);
        // the whole map in view, for this test only
        int[] shown = {MapView.scrollX, MapView.scrollY, MapView.scaledWidth, MapView.scaledHeight};
        MapView.scrollX = MapView.scrollY = 0;
        // 64 by 32 is the map's full pixel size.
        MapView.scaledWidth = 64;
        MapView.scaledHeight = 32;
        view.rebuildDrawList();
        MapView.scrollX = shown[0];
        MapView.scrollY = shown[1];
        MapView.scaledWidth = shown[2];
        MapView.scaledHeight = shown[3];
        // Four draw entries are expected for the four values of layer 6.
        assertEquals(4, view.drawCount);
        assertEquals(106, view.drawBuffer[0]);
    }
}
