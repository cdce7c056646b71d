/*
 * Checks that EffectManager.draw leaves the clip covering the whole canvas after drawing a text
 * box and a scroll box holding a line, so later drawing is not cut to the scroll area.
 */
package galvafen.effect2;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.tordetix.game.loop.GameController;
import com.tordetix.net.MidpRunner;

import javax.game.ui.GameCanvas;

import galvafen.sprite.GameTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectManagerTest {

    @Test
    public void scrollBoxWithALineGivesBackTheWholeClip() throws Exception {
        // start().onStart() brings up the game so the root screen is a MapScene with its effects.
        GameTestSupport.start().onStart();
        EffectManager effects = ((MapScene) GameController.instance.getRootScreen()).effects;
        effects.createText(0, 0, 100, 20, 0, 1, 0);
        effects.addScrollText(effects.createScroll(0, 50, 100, 40, 0, 5, 0), "hello", 0xffffff, 10);
        GameCanvas canvas = new GameCanvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));

        effects.draw(canvas, 0, 10);
        // The canvas is 200 by 300, so clip Y 0 and height 300 mean the full clip is back.
        assertEquals(0, canvas.getClipY());
        assertEquals(300, canvas.getClipHeight());
    }
}
