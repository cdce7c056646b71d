/*
 * Checks the glyph cache's meshes and its hand-off of glyph bitmaps to GL textures. The mesh
 * helper draws a string through the shared canvas and reads the cache entry that the draw created
 * for that string. Each character is expected to cost one quad of two triangles, that is six
 * indices. This must hold when the page overflows and is wiped, and for a zero-width character.
 * After an unload and reload, redrawn glyphs must be queued again for the new texture.
 */
package com.tordetix.droid.atlas;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;

import com.tordetix.net.MidpRunner;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlyphTextureCacheTest {
	private final ClipCanvas canvas = new ClipCanvas();

	/** The mesh of a string drawn on the page at 0, 0. */
	private DrawCall mesh(GlyphTextureCache page, String text) {
		page.drawText(canvas, text, 0, 0, -1, 16);
		// Entries are keyed by the drawn string itself, so this only finds an entry once drawText
		// has added one.
		return ((CacheEntry) page.entries.get(text)).bodyMesh;
	}

	/** "abc" fills part of the page's one row and "defgh" overflows it, which wipes the page. */
	@Test
	public void aStringThatFillsThePageHasOneQuadPerCharacter() {
		// A 64 by 64 page is built only to learn the line height for this font size; the real page
		// is then exactly one row tall.
		int row = new GlyphTextureCache(Typeface.DEFAULT, 16, 64, 64).lineHeight;
		GlyphTextureCache page = new GlyphTextureCache(Typeface.DEFAULT, 16, 64, row);
		mesh(page, "abc");
		DrawCall mesh = mesh(page, "defgh");
		// Five characters times two triangles times three indices gives 30.
		assertEquals(5 * 2 * 3, mesh.count);
		// A first value of 0 shows that "d" was laid out again from the start of the wiped page.
		assertEquals(0, mesh.vertices.getShortBuffer().get(0));
	}

	@Test
	public void aZeroWidthCharacterIsDrawn() {
		// "a", the zero-width space and "b" are three characters, so 3 times 2 times 3 gives 18
		// indices; 12 would mean the zero-width space was skipped.
		assertEquals(3 * 2 * 3, mesh(new GlyphTextureCache(Typeface.DEFAULT, 16, 64, 64), "a\u200Bb").count);
	}

	/** After an unload, the next load's new texture receives the glyphs drawn again. */
	@Test
	public void glyphsGoToTheTextureLoadedAfterAnUnload() {
		// Upload and delete calls need a GL, but only their side effects on the page matter here,
		// so the recorded names are discarded.
		GL10 gl = QuadBatchTest.recordingGl(new ArrayList<>());
		GlyphTextureCache page = new GlyphTextureCache(Typeface.DEFAULT, 16, 64, 64);
		mesh(page, "a");
		page.load(gl);
		page.unload(gl);
		page.load(gl);
		mesh(page, "a");
		// One pending bitmap shows the redrawn "a" is queued for upload to the new texture instead
		// of being treated as already on it.
		assertEquals(1, page.pendingBitmaps.size());
	}
}
