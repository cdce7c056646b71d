/*
 * Checks only relative Font measurements, so no exact pixel value is assumed. Longer text and a
 * larger size argument (20 over 12) must give more width and height, and a single character must
 * have a positive width.
 */
package javax.game.ui;

import static org.junit.Assert.assertTrue;

import com.tordetix.net.MidpRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTest {
	@Test
	public void widthGrowsWithTextAndSize() {
		Font small = Font.getFont(0, 0, 12);
		Font large = Font.getFont(0, 0, 20);
		assertTrue(small.stringWidth("ab") > small.stringWidth("a"));
		assertTrue(small.stringWidth("abc") > small.stringWidth("ab"));
		assertTrue(large.stringWidth("abc") > small.stringWidth("abc"));
		assertTrue(large.getHeight() > small.getHeight());
		assertTrue(small.charWidth('W') > 0);
	}
}
