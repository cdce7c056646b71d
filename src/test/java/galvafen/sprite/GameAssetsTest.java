/*
 * Covers three GameAssets and sprite behaviours: a position report held back by a time delay, a
 * selection marker kept in the target's commands map, and an overlay draw that must leave the
 * body's mirroring as it was. There is no @Before, so each test calls GameTestSupport.start()
 * itself to reset the shared static state.
 */
package galvafen.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tordetix.cache.AnimatedSprite;
import com.tordetix.cache.ResourceCache;
import com.tordetix.cache2.GameTimer;
import com.tordetix.cache2.SpriteRegistry;
import com.tordetix.net.MidpRunner;

import javax.game.ui.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameAssetsTest {

    @Test
    public void positionReportWaitsForTheMoveDelay() throws Exception {
        GameTestSupport.start();
        GameAssets player = GameAssets.createPlayer(7, "hero", "hero.ctn", (byte) 0);
        player.setOrigin(100, 130);
        // The baseline and its time are set by hand, so the 30 pixel move from (100, 100) to (100,
        // 130) is the only thing tick() can react to.
        player.lastReportX = 100;
        player.lastReportY = 100;
        int now = GameTimer.getCurrentTime();
        player.lastReportTime = now;
        player.tick();
        // moved 30, but the 2000 ms delay since the last report has not passed: no new baseline
        assertEquals(100, player.lastReportY);
        assertEquals(now, player.lastReportTime);
    }

    @Test
    public void clearedSelectionTakesTheMarkerOffItsTarget() throws Exception {
        GameTestSupport.start();
        GameAssets player = GameAssets.createPlayer(7, "hero", "hero.ctn", (byte) 0);
        NpcSprite npc = NpcSprite.create((byte) 5, 12, 3, 0);
        SpriteRegistry.registerSprite(npc);
        // The NPC is registered first and then selected by its serial, not by reference.
        player.selectById(npc.getSerial());
        assertTrue(npc.commands.containsKey("selectTarget"));
        player.clearSelected();
        assertFalse(npc.commands.containsKey("selectTarget"));
    }

    @Test
    public void overlayDrawKeepsTheBodysMirrorState() throws Exception {
        GameTestSupport.start();
        // the sheet is in, as the first player loads it
        ResourceCache.load("clt_ani.ctn", true);
        EffectSprite effect = EffectSprite.create(1, "fx", 0, "clt_ani");
        // Runs the callbacks the cache has queued before the child is looked up, since no game
        // loop runs in this test to do it.
        ResourceCache.drainCallbacks();
        AnimatedSprite body = effect.getChild("body");
        body.setMirrored(true);
        // Drawn with false as the last argument while the body is mirrored; the body must still
        // read as mirrored afterwards.
        effect.drawOverlay(new GameCanvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), 50, 50, false);
        assertTrue(body.isMirrored());
    }
}
