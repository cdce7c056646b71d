/*
 * Checks three UI behaviours on components built directly, each with a null owner and a 64-slot
 * property array. The first is that a child's own hidden flag outlives its parent's visibility
 * changes. The second is that an IconStrip copy takes the movie it is given, and the third is the
 * percentage text a ProgressBar paints.
 */
package com.tordetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tordetix.net.MidpRunner;
import com.tordetix.script.MovieInstance;

import java.util.Vector;

import javax.game.ui.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import galvafen.sprite.GameTestSupport;
import galvafen.sprite.Sprite;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentTest {
    @Test
    public void childHiddenUnderAHiddenParentStaysHiddenWhenTheParentShows() {
        // Order matters: the child is hidden while the parent is already hidden, so showing the
        // parent again must not bring back the child.
        Container parent = new Container(null, new int[64]);
        Component child = new Component(null, new int[64]);
        parent.addChild(child, 0);
        parent.setVisible(false);
        child.setVisible(false);
        parent.setVisible(true);
        assertTrue(parent.isShown());
        assertFalse(child.isShown());
    }

    @Test
    public void iconStripCopyBelongsToTheGivenMovie() throws Exception {
        // start() brings up the game so Sprite.gameMovie is set; the copy must take that movie,
        // not the strip's null owner.
        GameTestSupport.start();
        MovieInstance other = Sprite.gameMovie;
        IconStrip strip = new IconStrip(null, new int[64], new Object[0]);
        assertSame(other, strip.copy(other).owner);
    }

    @Test
    public void progressPercentCountsFromTheRangeStart() {
        final Vector drawn = new Vector();
        // Records every string drawn, so the last element is the text painted last, the
        // percentage.
        GameCanvas g = new GameCanvas(Bitmap.createBitmap(120, 20, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawString(String text, int x, int y, int anchor) {
                drawn.addElement(text);
            }
        };
        int[] props = new int[64];
        props[5] = 100;
        props[6] = 10;
        props[54] = 80;
        // range 20 to 80, shown with its percentage, at its end
        new ProgressBar(null, props, null, null, 0, 0, 80, 20, 16, 1).paint(g);
        // At value 80 in the range 20 to 80, (80 - 20) / (80 - 20) gives 100 percent, measured
        // from the range start.
        assertEquals("100", drawn.lastElement());
    }
}
