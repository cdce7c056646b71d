/*
 * Draws on a GameCanvas over a fresh 200 by 40 white bitmap made in setUp and reads the pixels
 * back. The tests cover fills, translation, clipping, a replaced Android canvas, stroke style,
 * anchored text and turned regions. Because the background is white, any other colour counts as
 * ink.
 */
package javax.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.net.MidpRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCanvasTest {
	private Bitmap bmp;
	private GameCanvas g;

	@Before
	public void setUp() {
		bmp = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		g = new GameCanvas(bmp);
	}

	@Test
	public void fillRectPaintsItsRectangleOnly() {
		// No alpha byte counts as opaque.
		g.setColor(0xFF0000);
		g.translate(1, 1);
		// After translate(1, 1) the fill covers x 3 to 6 and y 4 to 8. The white checks sit one
		// pixel past its right edge, its bottom edge and its top-left corner.
		g.fillRect(2, 3, 4, 5);
		assertEquals(Color.RED, bmp.getPixel(3, 4));
		assertEquals(Color.RED, bmp.getPixel(6, 8));
		assertEquals(Color.WHITE, bmp.getPixel(7, 8));
		assertEquals(Color.WHITE, bmp.getPixel(6, 9));
		assertEquals(Color.WHITE, bmp.getPixel(2, 3));
	}

	@Test
	public void clipCutsTheDrawing() {
		g.setColor(0x0000FF);
		g.setClip(0, 0, 10, 10);
		// clipRect intersects: what is left is (5,5)-(10,10).
		g.clipRect(5, 5, 20, 20);
		assertEquals(5, g.getClipX());
		assertEquals(5, g.getClipWidth());
		// Clipped to x and y 5 to 9, whatever the fill's own size.
		g.fillRect(0, 0, 30, 30);
		assertEquals(Color.BLUE, bmp.getPixel(5, 5));
		assertEquals(Color.BLUE, bmp.getPixel(9, 9));
		assertEquals(Color.WHITE, bmp.getPixel(4, 6));
		assertEquals(Color.WHITE, bmp.getPixel(10, 9));
		// setClip replaces the clip, in translated coordinates.
		g.translate(20, 0);
		g.setClip(0, 0, 2, 2);
		assertEquals(0, g.getClipX());
		// After translate(20, 0) this clip covers device x 20 and 21, so (21, 1) is blue and (22,
		// 1) is white.
		g.fillRect(0, 0, 30, 30);
		assertEquals(Color.BLUE, bmp.getPixel(21, 1));
		assertEquals(Color.WHITE, bmp.getPixel(22, 1));
	}

	@Test
	public void aReplacedCanvasStartsWithTheWholeClipAndNoTranslation() {
		// As GameView reuses its canvas: the last frame ended clipped to a panel's box.
		g = new GameCanvas(new android.graphics.Canvas(bmp), null);
		g.translate(5, 5);
		g.setClip(0, 0, 10, 10);
		Bitmap next = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
		next.eraseColor(Color.WHITE);
		// If the old translation or clip carried over, (0, 0) would stay white because of the 5
		// pixel offset, and (199, 39) would stay white because of the 10 by 10 clip.
		g.canvas = new android.graphics.Canvas(next);
		g.setColor(0);
		g.fillRect(0, 0, 200, 40);
		assertEquals(Color.BLACK, next.getPixel(0, 0));
		assertEquals(Color.BLACK, next.getPixel(199, 39));
	}

	@Test
	public void dottedStrokeLeavesGaps() {
		g.setColor(0);
		// Style 1 leaves alternate pixels: 0 and 2 are inked and 1 stays white.
		g.setStrokeStyle(1);
		g.drawLine(0, 1, 10, 1);
		assertEquals(Color.BLACK, bmp.getPixel(0, 1));
		assertEquals(Color.WHITE, bmp.getPixel(1, 1));
		assertEquals(Color.BLACK, bmp.getPixel(2, 1));
		// Back to solid, the line covers both of its ends.
		g.setStrokeStyle(0);
		g.drawLine(0, 3, 10, 3);
		assertEquals(Color.BLACK, bmp.getPixel(1, 3));
		assertEquals(Color.BLACK, bmp.getPixel(10, 3));
		assertEquals(Color.WHITE, bmp.getPixel(11, 3));
	}

	// Leftmost/rightmost/lowest column or row with ink, as {minX, maxX, maxY}.
	private int[] inkBounds() {
		// On a blank bitmap these start values survive, and every check below fails on them, so a
		// string that drew nothing cannot pass.
		int minX = Integer.MAX_VALUE, maxX = -1, maxY = -1;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if (bmp.getPixel(x, y) != Color.WHITE) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
				}
		return new int[] { minX, maxX, maxY };
	}

	@Test
	public void anchoredStringLandsBesideItsX() {
		// The checks use ranges rather than exact pixels, since glyph shapes depend on the font.
		g.setFont(Font.getFont(0, 0, 20));
		g.setColor(0);
		// RIGHT | TOP: the text ends at x.
		g.drawString("Hello", 100, 5, 8 | 16);
		int[] ink = inkBounds();
		assertTrue(ink[1] < 100 && ink[1] >= 90);

		// Cleared between strings so each inkBounds call sees only the latest one.
		bmp.eraseColor(Color.WHITE);
		// 0 means TOP | LEFT: the text starts at x.
		g.drawString("Hello", 100, 5, 0);
		ink = inkBounds();
		assertTrue(ink[0] >= 100 && ink[0] <= 110);

		bmp.eraseColor(Color.WHITE);
		// HCENTER | BOTTOM: ink on both sides of x, and above y.
		g.drawString("Hello", 100, 30, 1 | 32);
		ink = inkBounds();
		assertTrue(ink[0] < 100 && ink[1] > 100 && ink[2] < 30);
	}

	@Test
	public void drawRegionTurnsAndAnchorsTheRegion() {
		Image img = Image.createBlank(4, 3);
		GameCanvas ig = img.getGraphics();
		ig.setColor(0xFF0000);
		ig.fillRect(0, 0, 4, 3);
		ig.setColor(0x00FF00);
		ig.fillRect(1, 0, 1, 1);
		// The 3x2 region at (1,0), turned 90 degrees clockwise (TRANS_ROT90 = 5), is 2 wide and 3
		// high; BOTTOM | RIGHT puts its corner at (50,20).
		g.drawRegion(img, 1, 0, 3, 2, 5, 50, 20, 8 | 32);
		// The turned region fills x 48 to 49 and y 17 to 19. Its top-left green pixel ends up at
		// the top-right, (49, 17), and the white checks sit just outside the box.
		assertEquals(Color.GREEN, bmp.getPixel(49, 17));
		assertEquals(Color.RED, bmp.getPixel(48, 17));
		assertEquals(Color.RED, bmp.getPixel(49, 19));
		assertEquals(Color.WHITE, bmp.getPixel(47, 17));
		assertEquals(Color.WHITE, bmp.getPixel(49, 16));
		assertEquals(Color.WHITE, bmp.getPixel(50, 19));
	}
}
