/*
 * Exercises actor movement on a tiny 4 by 2 tile map whose passability grid has a wall in cell
 * column 4. Each test calls buildMap first, and the MapView built there is what the actor's path
 * finding and collision use, since no reference to it is passed on. Routed walks run tick and
 * update in a loop with short sleeps until the path follower stops, within a bound of 600 rounds.
 * The tests cover a route through the gap, a closed wall with no route, a touch path stepped point
 * by point, and a free walk blocked by the wall.
 */
package com.tordetix.gui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static galvafen.sprite.GameTestSupport.archive;
import static galvafen.sprite.GameTestSupport.stageHeader;

import com.tordetix.cache2.GameTimer;
import com.tordetix.map.MapView;
import com.tordetix.map.level.MapData;
import com.tordetix.map.level.StageFile;
import com.tordetix.net.MidpRunner;
import com.tordetix.util.LzwEncoder;

import java.io.IOException;

import javax.game.ui.GameCanvas;

import galvafen.sprite.GameTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathWalkerTest {

    /**
     * An Actor that draws nothing but is placed, animated and marked for updates, so tick and
     * update move it.
     */
    static final class Walker extends Actor {
        Walker(int x, int y) {
            super(1, 7);
            setOrigin(x, y);
            setAnimated(true);
            markUpdating();
        }

        @Override
        public void drawContent(GameCanvas g, int x, int y) {
        }
    }

    @Before
    public void setUp() {
        // The controller and the timer must exist before any actor or map is built.
        new GameTestSupport.Controller();
        GameTimer.syncTo(1000);
    }

    // 4x2 tiles of 16 px: an 8x4 grid of 8 px cells, all passable (bit 2) but column 4 from
    // row 0 to wallEnd.
    private static void buildMap(int wallEnd) throws IOException {
        byte[] cells = new byte[8 * 4];
        for (int i = 0; i < cells.length; i++) {
            // Cell i is at column i % 8 and row i / 8; with wallEnd 2 the wall spans rows 0 to 2
            // and row 3 stays open, while 3 closes the whole column.
            cells[i] = (byte) ((i % 8 == 4 && i / 8 <= wallEnd) ? 0 : 2);
        }
        // The stage archive holds a header, an npc archive with four zero bytes compressed, and
        // the compressed cell grid under "0.mc".
        byte[] stage = archive("0.stg", stageHeader(), "npc.anp",
                archive("0.ctn", LzwEncoder.compressBytes(new byte[4])), "0.mc", LzwEncoder.compressBytes(cells));
        MapData data = new MapData(new StageFile(stage));
        // Two rows of four tiles, to match the 64 by 32 pixel size below.
        data.tileData = new byte[2][4];
        data.primaryLayer = -1;
        data.attributes = new short[7][0];
        data.width = 64;
        data.height = 32;
        // The view is built only for the effect of its constructor and is not kept.
        new MapView(data) {
            @Override
            protected void drawOverlay(GameCanvas canvas, int offsetX, int offsetY) {
            }
        };
    }

    @Test
    public void routeGoesThroughTheGapAndEndsOnTheTarget() throws Exception {
        buildMap(2);
        Walker actor = new Walker(12, 12);
        // 12 and 52 are cell columns 1 and 6 of row 1, on opposite sides of the wall.
        assertTrue(actor.pathFollower.startRoute(12, 12, 52, 12, 0, 100, -1, null, false));
        int lowest = 0;
        // The sleep lets wall-clock time pass between ticks; 600 rounds bound the test if the
        // actor never arrives.
        for (int i = 0; i < 600 && actor.pathFollower.moving; i++) {
            actor.tick();
            actor.update();
            // The largest y seen is the lowest point of the walk, used below to prove the detour.
            lowest = Math.max(lowest, actor.getY());
            Thread.sleep(5);
        }
        assertFalse(actor.pathFollower.moving);
        assertEquals(52, actor.getX());
        assertEquals(12, actor.getY());
        // the only way past the wall is its gap in cell row 3 (y 24 to 31)
        assertTrue(lowest >= 24);
    }

    @Test
    public void noRouteThroughAClosedWall() throws Exception {
        buildMap(3);
        Walker actor = new Walker(12, 12);
        // With the column fully walled, startRoute refuses, and one tick and update must leave the
        // actor where it is.
        assertFalse(actor.pathFollower.startRoute(12, 12, 52, 12, 0, 100, -1, null, false));
        actor.tick();
        actor.update();
        assertEquals(12, actor.getX());
        assertFalse(actor.isMoving());
    }

    @Test
    public void touchPathIssuesTheNextStepWhenOneIsReachedAndEndsOnTheLast() throws Exception {
        buildMap(2);
        Walker actor = new Walker(12, 12);
        // The same array is passed to both walk calls and is expected back as the route points.
        int[] path = {1};
        // The first step is the actor's own position, which counts as reached at once.
        SpriteHelper.walk(actor, false, 12, 12, 100, path);
        SpriteHelper.walk(actor, true, 12, 24, 100, path);
        actor.tick();
        // the first step is where the actor stands, so the second goes out in the same tick
        assertArrayEquals(new int[] {12, 24}, actor.lastTouchStep);
        assertSame(path, actor.pathFollower.routePoints);
        // Runs until the touch path ends, bounded as in the routed test.
        for (int i = 0; i < 600 && actor.walkingTouchPath; i++) {
            actor.tick();
            actor.update();
            Thread.sleep(5);
        }
        assertEquals(12, actor.getX());
        assertEquals(24, actor.getY());
        // The route points are cleared once the last step is reached.
        assertNull(actor.pathFollower.routePoints);
    }

    @Test
    public void freeWalkStopsAtTheWall() throws Exception {
        buildMap(3);
        // centred vertically, so the sidesteps up and down are equal and none is taken
        Walker actor = new Walker(12, 16);
        actor.setAlign(1);
        actor.setRate(100);
        actor.setActive(true);
        // Ten updates at rate 100 are enough to reach the wall; the x check below shows where it
        // stopped.
        for (int i = 0; i < 10; i++) {
            actor.update();
        }
        // the 16 px feet box ends at x 31, just before the wall cells at x 32
        assertEquals(24, actor.getX());
        // y stays at 16 because no sidestep was taken.
        assertEquals(16, actor.getY());
    }
}
