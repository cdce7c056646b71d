/*
 * Builds a 5 by 4 image with six distinct colours in a 3 by 2 block and cuts that block out with
 * createSubImage under each of the eight transforms. Each output's size and every pixel are
 * compared with an expected order of colour indexes.
 */
package javax.game.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.tordetix.net.MidpRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTest {
	// Pure colours survive RGB_565.
	private static final int[] COLORS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0xFFFFFF00 };

	// A 5x4 image whose 3x2 block at (1,1) holds COLORS row by row; the rest is magenta.
	private static Image source() {
		Image img = Image.createBlank(5, 4);
		GameCanvas g = img.getGraphics();
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, 5, 4);
		for (int i = 0; i < 6; i++) {
			g.setColor(COLORS[i]);
			// i % 3 is the column and i / 3 the row, so index 4 lands at (2, 2).
			g.fillRect(1 + i % 3, 1 + i / 3, 1, 1);
		}
		return img;
	}

	private static void assertTurned(int trans, int w, int h, int[] expected) {
		Bitmap out = Image.createSubImage(source(), 1, 1, 3, 2, trans).getBitmap();
		assertEquals(w, out.getWidth());
		assertEquals(h, out.getHeight());
		// Expected entries are read row by row: entry i is pixel (i % w, i / w).
		for (int i = 0; i < expected.length; i++)
			assertEquals("transform " + trans + " pixel " + i, COLORS[expected[i]], out.getPixel(i % w, i / w));
	}

	@Test
	public void createSubImageTurnsTheRegion() {
		// Source block, by index:  0 1 2
		//                          3 4 5
		assertTurned(0, 3, 2, new int[] { 0, 1, 2, 3, 4, 5 });
		assertTurned(2, 3, 2, new int[] { 2, 1, 0, 5, 4, 3 }); // MIRROR
		assertTurned(3, 3, 2, new int[] { 5, 4, 3, 2, 1, 0 }); // ROT180
		assertTurned(1, 3, 2, new int[] { 3, 4, 5, 0, 1, 2 }); // MIRROR_ROT180
		// Turned clockwise, the block is 2 wide and 3 high. Its first row is the source's first
		// column read upward: 3, then 0.
		assertTurned(5, 2, 3, new int[] { 3, 0, 4, 1, 5, 2 }); // ROT90
		assertTurned(6, 2, 3, new int[] { 2, 5, 1, 4, 0, 3 }); // ROT270
		assertTurned(4, 2, 3, new int[] { 0, 3, 1, 4, 2, 5 }); // MIRROR_ROT270
		assertTurned(7, 2, 3, new int[] { 5, 2, 4, 1, 3, 0 }); // MIRROR_ROT90
	}
}
