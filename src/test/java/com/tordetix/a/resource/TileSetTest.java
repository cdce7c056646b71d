/*
 * Checks that TileSet reads tile sets whole from a stream, in the PIM format (an LZW-packed frame
 * table followed by PNG images) and the PIP palette format. pim() builds its input in memory, and
 * inPieces delivers it in short reads. Both the plain reader and the legacy reader (the
 * byte-argument constructor) are exercised. The GL test switches the static GameView.useGL on and
 * initialises TextureCache, and restoreView switches useGL back off so later tests in the same
 * process draw without GL.
 */
package com.tordetix.a.resource;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.droid.atlas.TextureCache;
import com.tordetix.net.MidpRunner;
import com.tordetix.util.LzwEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.game.ui.GameView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileSetTest {

	@After
	public void restoreView() {
		// useGL is static, so leaving it true from legacyPaletteFramesLoadAsTexturesUnderGl would
		// send every later test down the GL path.
		GameView.useGL = false;
	}

	/** Hands out at most 5 bytes a read, as a file or network stream may. */
	private static InputStream inPieces(byte[] data) {
		return new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Capping each read at 5 bytes makes any reader that trusts a single read() to
				// fill its buffer come up short, so only a reader that loops until it has
				// everything passes.
				return super.read(b, off, Math.min(len, 5));
			}
		};
	}

	/** A PIM tileset: one 4x4 frame at (0,0) of one image, a red PNG, with nothing shared. */
	private static byte[] pim() throws IOException {
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);

		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream t = new DataOutputStream(table);
		// Frame table: a count of 1, x and y as shorts, then width and height as single bytes,
		// giving the 4x4 frame at (0,0).
		t.writeByte(1);
		t.writeShort(0);
		t.writeShort(0);
		t.writeByte(4);
		t.writeByte(4);
		byte[] packed = LzwEncoder.compressBytes(table.toByteArray());

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(file);
		// Layout: the tag, the packed table's length as a short and its bytes, then an image count
		// of 1, a zero short, and the PNG's length before the PNG itself.
		f.writeBytes("PIM");
		f.writeShort(packed.length);
		f.write(packed);
		f.writeByte(1);
		f.writeShort(0);
		f.writeShort(png.size());
		f.write(png.toByteArray());
		return file.toByteArray();
	}

	@Test
	public void pimTileSetsAreReadWholeFromAStreamThatDeliversInPieces() throws IOException {
		TileSet tiles = new TileSet(inPieces(pim()));
		assertEquals(1, tiles.getFrameCount());
		assertEquals(Color.RED, tiles.getImages()[0].getBitmap().getPixel(3, 3));

		// The legacy reader doubles the image and the frame.
		TileSet legacy = new TileSet(inPieces(pim()), (byte) 0);
		assertEquals(8, legacy.getImages()[0].getWidth());
		assertEquals(Color.RED, legacy.getImages()[0].getBitmap().getPixel(7, 7));
		// Index 1 packs width in the high 16 bits and height in the low: 8 << 16 | 8 = 524288 + 8
		// = 524296, the doubled 4x4 frame.
		assertEquals(8 << 16 | 8, legacy.getFrameInfo()[1]);
	}

	@Test
	public void legacyPaletteFramesLoadAsTexturesUnderGl() throws IOException {
		// Tag PIP: one palette of two colours, then one 2x1 frame of indices 0 and 1.
		byte[] packed = LzwEncoder.compressBytes(new byte[] { 0, 1 });
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(file);
		f.writeBytes("PIP");
		f.writeByte(1);
		f.writeInt(2);
		f.writeInt(0);
		f.writeInt(Color.RED);
		f.writeInt(Color.BLUE);
		f.writeByte(1);
		// The length field counts the packed indices plus 6 more bytes.
		f.writeInt(packed.length + 6);
		f.writeInt(0);
		f.writeByte(0);
		f.writeByte(0);
		f.writeShort(2);
		f.writeShort(1);
		f.writeByte(0);
		f.write(packed);

		// Sends loadTextures down the GL path; restoreView resets the flag even when this test
		// fails.
		GameView.useGL = true;
		// TextureCache needs the application context before any texture is loaded.
		TextureCache.init(RuntimeEnvironment.getApplication());
		TileSet tiles = new TileSet(new ByteArrayInputStream(file.toByteArray()), (byte) 0);
		tiles.loadTextures("tiles", "legacy");
		// The frame was written as 2x1, and the legacy reader doubles it to 4x2.
		assertEquals(4, tiles.getFrameWidth(0));
		assertEquals(2, tiles.getFrameHeight(0));
	}
}
