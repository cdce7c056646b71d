/*
 * Builds a small sprite sheet file in memory and loads it with SpriteSheet.load: one 4 x 4 red PNG
 * plus a header of two offset cells and one two-step part. Parts are painted onto a 40 x 40 white
 * bitmap through a GameCanvas. The assertions read single pixels, so native graphics mode is
 * needed for real rendering. The last test changes GameConfig's shared callback and doubleScale
 * and resets both in finally.
 */
package com.tordetix.a.resource;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.cache2.GameConfig;
import com.tordetix.net.MidpRunner;
import com.tordetix.util.HashtableMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.game.ui.GameCanvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteSheetTest {
	private Bitmap target;
	private GameCanvas g;
	private SpriteSheet sheet;
	private byte[] bytes;

	/** Format-0 cell word: sheet 0, frame 0, no transform, offset (dx,dy). */
	private static int cell(int dx, int dy) {
		// dx goes into bits 9 to 17 and dy into bits 0 to 8, each masked to 9 bits, so negative
		// offsets wrap within their field.
		return (dx & 0x1ff) << 9 | (dy & 0x1ff);
	}

	/** Part entry: cell index, offset (dx,dy) and the number of ticks it lasts. */
	private static int step(int cell, int dx, int dy, int ticks) {
		// Cell index from bit 24, dx in bits 14 to 23, dy in bits 4 to 13, ticks in the low 4
		// bits. ticks is not masked, so it must stay below 16.
		return cell << 24 | (dx & 0x3ff) << 14 | (dy & 0x3ff) << 4 | ticks;
	}

	private static void block(DataOutputStream out, byte[] data) throws IOException {
		out.writeUTF("b");
		out.writeByte(0);
		out.writeInt(data.length);
		out.write(data);
	}

	@Before
	public void setUp() throws IOException {
		// One image: a 4x4 red square.
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);

		// Header: two cells in two rows, one part that shows cell 0 for 2 ticks and then cell 1
		// for 3, one image name, no extras.
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeShort(2);
		h.writeByte(1);
		h.writeInt(cell(2, 3));
		h.writeByte(1);
		h.writeInt(cell(0, 10));
		h.writeByte(1);
		h.writeByte(2);
		h.writeInt(step(0, 5, 0, 2));
		h.writeInt(step(1, 0, 0, 3));
		h.writeByte(1);
		h.writeUTF("img");
		h.writeByte(0);

		// Cell additions: an empty palette and no rows.
		byte[] tilemap = { 0, 0, 0 };

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(file);
		f.writeUTF("sheet");
		f.writeInt(0);
		// 3 matches the three blocks written next.
		f.writeShort(3);
		block(f, tilemap);
		block(f, header.toByteArray());
		block(f, png.toByteArray());

		// White background, so any pixel the square misses reads as white.
		target = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		target.eraseColor(Color.WHITE);
		g = new GameCanvas(target);
		bytes = file.toByteArray();
		sheet = SpriteSheet.load("sheet", bytes);
	}

	@Test
	public void paintPartDrawsTheCellsImageAtItsOffsets() {
		// Paints part 0 at tick 0 with the anchor at (20, 20).
		sheet.paintPart(g, 0, 0, 20, 20);
		// Part offset (5,0) plus cell offset (2,3): the square covers (27,23)-(30,26).
		assertEquals(Color.RED, target.getPixel(27, 23));
		assertEquals(Color.RED, target.getPixel(30, 26));
		// (26, 23), (31, 26) and (30, 27) lie just outside the square's left, right and bottom
		// edges.
		assertEquals(Color.WHITE, target.getPixel(26, 23));
		assertEquals(Color.WHITE, target.getPixel(31, 26));
		assertEquals(Color.WHITE, target.getPixel(30, 27));
		// The duration is the sum of the step ticks, 2 + 3.
		assertEquals(5, sheet.getPartDuration(0));
	}

	@Test
	public void timePicksTheStepAndMirrorFlipsTheOffsets() {
		// Tick 3 falls in the second step: cell 1, 10 pixels down, no x offset.
		sheet.paintPart(g, 0, 3, 20, 20);
		// Cell 1 has no x offset and dy 10, so the square starts at (20, 30).
		assertEquals(Color.RED, target.getPixel(20, 30));
		// Only the current step is drawn, so the first step's pixel stays white.
		assertEquals(Color.WHITE, target.getPixel(27, 23));

		// Mirrored, the first step lands left of x, its right edge at 20-5-2.
		target.eraseColor(Color.WHITE);
		sheet.setMirrored(true);
		// Tick 1 still falls inside the first step's 2 ticks.
		sheet.paintPart(g, 0, 1, 20, 20);
		// The square's right edge falls at 13, so it covers x 9 to 12; y is unchanged at 23 to 26.
		assertEquals(Color.RED, target.getPixel(9, 23));
		assertEquals(Color.RED, target.getPixel(12, 26));
		assertEquals(Color.WHITE, target.getPixel(13, 23));
		assertEquals(Color.WHITE, target.getPixel(8, 23));
	}

	@Test
	public void aSheetTheStoreHoldsLoadsInTheIntLayoutWithDoubleScaleOn() throws IOException {
		// A path present in the store picks the int layout, and the cell merge must use it too.
		HashtableMap store = new HashtableMap();
		store.put("sheet", "sheet");
		// GameConfig's callback and doubleScale are static, so they are restored in finally to
		// keep other tests unaffected.
		GameConfig.setCallback(store);
		GameConfig.doubleScale = true;
		try {
			sheet = SpriteSheet.load("sheet", bytes);
			sheet.paintPart(g, 0, 0, 20, 20);
			// The pixel must match the result of the plain load.
			assertEquals(Color.RED, target.getPixel(27, 23));
		} finally {
			GameConfig.setCallback(null);
			GameConfig.doubleScale = false;
		}
	}
}
