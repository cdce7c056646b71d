/*
 * Checks that drawTextLinesWithFont draws and measures each span in the font it is given rather
 * than the canvas font, and puts the canvas font back afterwards.
 */
package com.tordetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tordetix.net.MidpRunner;

import javax.game.ui.Font;
import javax.game.ui.GameCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPainterTest {
	@Test
	public void textWithItsOwnFontIsDrawnAndAdvancedInThatFont() {
		Bitmap bitmap = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888);
		GameCanvas g = new GameCanvas(bitmap);
		Font own = g.getFont();
		Font font = Font.getFont(0, 0, 30);
		int end = TextPainter.drawTextLinesWithFont(g, "ab<cff0000>cd</c>", 0, 0, 0, 0, false, font);
		// The returned end x is the width of "ab" plus "cd" in the 30 px font; the colour tags add
		// nothing.
		assertEquals(font.stringWidth("ab") + font.stringWidth("cd"), end);
		assertSame(own, g.getFont());
		// the 30 pixel glyphs reach below row 18
		boolean low = false;
		for (int x = 0; x < 300; x++) {
			for (int y = 18; y < 40; y++) {
				low |= bitmap.getPixel(x, y) != 0;
			}
		}
		assertTrue(low);
	}
}
