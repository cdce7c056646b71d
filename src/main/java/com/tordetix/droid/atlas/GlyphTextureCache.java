/*
 * Renders strings through a single GL texture atlas that is filled lazily, one UTF-16 code unit at
 * a time. lookup turns a string into a DrawCall mesh of atlas quads, rasterizing missing
 * characters with cacheGlyph, which draws each one into a bitmap queued for load to upload with
 * texSubImage2D. Built meshes are kept per text in a map plus a circular recency list. drawText
 * and drawTextOutlined replay them with a translation and an optional scale. When the atlas fills,
 * glyph indices, queued uploads, quads and every cached mesh are discarded together.
 */
package com.tordetix.droid.atlas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class GlyphTextureCache extends GlTexture {
	protected Typeface typeface;
	protected Paint paint;
	protected int fontSize;
	protected int lineHeight;
	protected int ascent;
	
	protected QuadBatch atlas;
	/**
	 * Next free spot in the atlas, which is filled left to right in rows lineHeight tall.
	 */
	protected int cursorX;
	protected int cursorY;
	// Atlas quad index per UTF-16 code unit, -1 when not rasterized yet
	protected short[] glyphIndex;

	/**
	 * Index-aligned queue of rasterized glyphs and their atlas positions; all three lists are
	 * touched only while holding the lock on pendingBitmaps.
	 */
	protected List pendingBitmaps = new ArrayList();
	protected List pendingCursorX = new ArrayList();
	protected List pendingCursorY = new ArrayList();

	protected transient Canvas drawCanvas = new Canvas();
	
	/**
	 * Most recently used entry; lruHead.next is the least recently used, and walking prev goes
	 * from newest to oldest.
	 */
	protected CacheEntry lruHead = null;
	protected HashMap entries = new HashMap();
	
	public GlyphTextureCache(Typeface typeface, int fontSize, int width, int height) {
		this.width = width;
		this.height = height;
		this.loaded = false;
		
		this.typeface = typeface;
		this.fontSize = fontSize;

		paint = new Paint();
		paint.setTypeface(typeface);
		paint.setAntiAlias(true);
		// Glyphs are rasterized in white, and draw calls take their colour separately.
		paint.setColor(Color.WHITE);
		paint.setTextSize(fontSize);
		
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Top is negative above the baseline: with top -15 and bottom 4, a row is 19 pixels tall
		// and the baseline sits 15 pixels down.
		lineHeight = fm.bottom - fm.top;		
		ascent = -fm.top; 
		
		cursorX = 0;
		cursorY = 0;
		glyphIndex = new short[65536];
		// -1 marks a code unit with no quad yet; reads mask with 0xFFFF, so stored indices up to
		// 65535 fit in a short.
		Arrays.fill(glyphIndex, (short) -1);
		
		atlas = new QuadBatch(this, 100);		
	}
	
	/**
	 * Entries are keyed by text alone, so the first caller's position becomes the mesh origin, and
	 * later draws translate from it.
	 */
	private CacheEntry lookup(String text, int x, int y, boolean outline) {
		CacheEntry entry = (CacheEntry) entries.get(text);

		if (entry != null) {
			entry.lastUsed = ClipCanvas.renderCount;
			
			// Unlinks the entry and reinserts it after the current head, then makes it head; this
			// also works when the entry is lruHead.next.
			if (entry != lruHead) {
				// Move to head of list
				entry.prev.next = entry.next;
				entry.next.prev = entry.prev;
				
				entry.next = lruHead.next;
				entry.prev = lruHead;
				entry.next.prev = entry;
				lruHead.next = entry;
				lruHead = entry;
			}
			
			// An entry created by drawText has no outline until a later outlined draw asks for
			// one.
			if (outline && entry.outlineMesh == null) {
				buildOutline(entry);
			}
		} else {
			// Not in cache... Need to create a new entry
			int length = text.length();
			
			RenderBatch batch = new RenderBatch(0, 0, 1.0f, null, length);

			int qx = x;
			int ch;
			for (int i = 0; i < length; i++) {
				ch = text.charAt(i) & 0xFFFF;
				if (glyphIndex[ch] == -1) {
					// A false return means the atlas was wiped, which also freed every cached
					// entry and invalidated the quads already added to this batch.
					if (!cacheGlyph((char) ch)) {
						// Atlas was wiped, start over from the first character: a new batch, at x
						batch = new RenderBatch(0, 0, 1.0f, null, length);
						qx = x;
						i = -1;
						continue;
					}
				}
				int quad = glyphIndex[ch] & 0xFFFF;
				
				batch.addQuad(atlas, quad, 0, qx, y, Color.WHITE);
				// The pen advances by the glyph's atlas width, the truncated measureText of that
				// single character.
				qx += atlas.getWidth(quad);
			}
			batch.flush();

			entry = new CacheEntry();
			entry.text = text;
			entry.originX = x;
			entry.originY = y;
			entry.bodyMesh = (DrawCall) batch.drawCalls.get(0);
			entry.lastUsed = ClipCanvas.renderCount;
			entries.put(text, entry);
			
			if (lruHead == null) {
				entry.prev = entry;
				entry.next = entry;
				
				lruHead = entry;
			} else {
				entry.next = lruHead.next;
				entry.prev = lruHead;
				entry.next.prev = entry;
				lruHead.next = entry;
				lruHead = entry;
					
				// Recycle least recently used entry if too old
				if (lruHead.next.lastUsed < ClipCanvas.renderCount - 5) {
					CacheEntry oldEntry = lruHead.next;

					entries.remove(oldEntry.text);

					oldEntry.next.prev = lruHead;
					lruHead.next = oldEntry.next;
					
					// The buffers go back to the pools, so the evicted meshes must not be drawn
					// afterwards.
					BufferPools.recycleBuffer(oldEntry.bodyMesh.texCoords);
					BufferPools.recycleSecondary(oldEntry.bodyMesh.vertices);
					
					if (oldEntry.outlineMesh != null) {
						BufferPools.recycleBuffer(oldEntry.outlineMesh.texCoords);
						BufferPools.recycleSecondary(oldEntry.outlineMesh.vertices);
					}
				}
			}
			
			if (outline) {
				buildOutline(entry);
			}
		}
		
		return entry;
	}
	
	/**
	 * Walks the ring once from the head via prev, returning every mesh buffer, then empties the
	 * map; the atlas itself is left to the caller.
	 */
	private void clear() {
		if (lruHead != null) {
			CacheEntry entry = lruHead;
			do {
				BufferPools.recycleBuffer(entry.bodyMesh.texCoords);
				BufferPools.recycleSecondary(entry.bodyMesh.vertices);
				
				if (entry.outlineMesh != null) {
					BufferPools.recycleBuffer(entry.outlineMesh.texCoords);
					BufferPools.recycleSecondary(entry.outlineMesh.vertices);
				}

				entry = entry.prev;
			} while (entry != lruHead);
			
			lruHead = null;
			entries.clear();
		}
	}
	
	/**
	 * Stamps each glyph at its eight neighbouring one-pixel offsets, hence length*8 quads. Glyph
	 * indices are still valid because an atlas wipe removes every entry.
	 */
	private void buildOutline(CacheEntry entry) {
		// Not yet generated... need to create the mesh
		int length = entry.text.length();
		RenderBatch batch = new RenderBatch(0, 0, 1.0f, 
			null, length*8);

		int qx = entry.originX;
		int qy = entry.originY;
		int ch;
		int quad;
		for (int i = 0; i < length; i++) {
			ch = entry.text.charAt(i) & 0xFFFF;
			quad = glyphIndex[ch] & 0xFFFF;
		
			// With drawTextOutlined's +1 shift, these stamps span from the caller's x, y to two
			// pixels past the body.
			batch.addQuad(atlas, quad, 0, qx-1, qy-1, Color.WHITE);
			batch.addQuad(atlas, quad, 0, qx, qy-1, Color.WHITE);
			batch.addQuad(atlas, quad, 0, qx+1, qy-1, Color.WHITE);
			batch.addQuad(atlas, quad, 0, qx-1, qy, Color.WHITE);
			batch.addQuad(atlas, quad, 0, qx+1, qy, Color.WHITE);
			batch.addQuad(atlas, quad, 0, qx-1, qy+1, Color.WHITE);
			batch.addQuad(atlas, quad, 0, qx, qy+1, Color.WHITE);
			batch.addQuad(atlas, quad, 0, qx+1, qy+1, Color.WHITE);
				
			qx += atlas.getWidth(quad);
		}
		
		batch.flush();
		
		entry.outlineMesh = (DrawCall) batch.drawCalls.get(0);
	}
	
	/**
	 * Rasterizes one character into the next atlas slot and records its quad. It returns false
	 * without caching ch when the atlas had to be wiped instead, so the caller must retry.
	 */
	private boolean cacheGlyph(char ch) {
		boolean ret = false;
		String s = "" + ch;
		
		int cw = (int) paint.measureText(s);

		// Example: with width 256, cursorX 250 and cw 10, the glyph wraps to a new row. A glyph
		// wider than the atlas still goes in at cursorX 0.
		if ((cursorX + cw) > width) {
			// Move to next row
			cursorX = 0;
			cursorY += lineHeight;
		}

		// Checked after wrapping, so a row that would extend past the bottom triggers the wipe.
		if ((cursorY + lineHeight) > height) {
			// Atlas full: wipe everything out
			cursorX = 0;
			cursorY = 0;
			Arrays.fill(glyphIndex, (short) -1);
			
			// Queued uploads belong to glyphs just forgotten, so they are dropped rather than
			// written over reused slots.
			synchronized (pendingBitmaps) {
				pendingBitmaps.clear();
				pendingCursorX.clear();
				pendingCursorY.clear();
			}
			
			atlas.reset();
			clear();
		} else {
			// A glyph of width zero still gets a bitmap one pixel wide; its quad keeps width zero.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(cw, 1), lineHeight, 
											 Bitmap.Config.ARGB_8888);
			drawCanvas.setBitmap(bitmap);
			// Drawing at y = ascent puts the font's top at the bitmap's top row.
			drawCanvas.drawText(s, 0, ascent, paint);
			
			synchronized (pendingBitmaps) {
				pendingBitmaps.add(bitmap);
				pendingCursorX.add(Integer.valueOf(cursorX));
				pendingCursorY.add(Integer.valueOf(cursorY));
			}
			
			// The same cursorX and cursorY were queued above, so the uploaded bitmap and this quad
			// cover the same texels.
			glyphIndex[ch & 0xFFFF] = (short) atlas.addQuad(cursorX, cursorY, cw, lineHeight);
			
			cursorX += cw;

			ret = true;
		}
		
		return ret;
	}
	
	public final int scaledLineHeight(int scaledFontSize) {
		// Multiplies before dividing to keep precision: lineHeight 19, base size 16 and scaled
		// size 24 give 19*24/16 = 28.
		return lineHeight * scaledFontSize / fontSize; 
	}
	
	public final int measureScaled(String text, int scaledFontSize) {
		// The cast applies to measureText before scaling: 50.7 becomes 50, then 50*24/16 = 75.
		return (int) paint.measureText(text) * scaledFontSize / fontSize;
	}
	
	public final void drawText(ClipCanvas canvas, String text, int x, int y, int color, int scaledFontSize) {
		if (text != null && text.length() != 0) {
			CacheEntry entry = lookup(text, x, y, false);
			
			if (scaledFontSize == fontSize) {
				// Shifts the mesh, baked at the entry's origin, to (x, y), and undoes the shift
				// afterwards so the canvas is left as found.
				canvas.translate(x - entry.originX, y - entry.originY);
				canvas.drawBatch(entry.bodyMesh, color);
				canvas.translate(entry.originX - x, entry.originY - y);
			} else {
				float oldScale = canvas.getScale();
				float newScale = (float) scaledFontSize / (float) fontSize;
				// The baked origin is scaled along with the mesh, so it is subtracted as
				// origin*newScale; the scale is set after translating and restored before
				// translating back.
				canvas.translate(x - entry.originX*newScale, 
					y - entry.originY*newScale);
				canvas.setScale(newScale*oldScale);
				canvas.drawBatch(entry.bodyMesh, color);
				canvas.setScale(oldScale);
				canvas.translate(-x + entry.originX*newScale, 
					-y + entry.originY*newScale);
			}
		}
	}	
	
	public final void drawTextOutlined(ClipCanvas canvas, String text, int x, int y, int color, int outlineColor, int scaledFontSize) {
		if (text != null && text.length() != 0) {
			// The body moves one pixel right and down, so the outline's -1 stamps start at (x, y).
			int x2 = x + 1;
			int y2 = y + 1;
			
			CacheEntry entry = lookup(text, x2, y2, true);
			
			if (scaledFontSize == fontSize) {
				canvas.translate(x2 - entry.originX, y2 - entry.originY);
				// The outline is drawn first, so the body lands on top of it.
				canvas.drawBatch(entry.outlineMesh, outlineColor);
				canvas.drawBatch(entry.bodyMesh, color);
				canvas.translate(entry.originX - x2, entry.originY - y2);
			} else {
				float oldScale = canvas.getScale();
				float newScale = (float) scaledFontSize / (float) fontSize;
				canvas.translate(x2 - entry.originX*newScale, 
						y2 - entry.originY*newScale);
				canvas.setScale(newScale*oldScale);
				canvas.drawBatch(entry.outlineMesh, outlineColor);
				canvas.drawBatch(entry.bodyMesh, color);
				canvas.setScale(oldScale);
				canvas.translate(-x2 + entry.originX*newScale, 
						-y2 + entry.originY*newScale);
			}
		}
	}	
	
	@Override
	public final void unload(GL10 gl) {
		// The texture is deleted only when it is loaded and a GL context is given, but the
		// CPU-side state below is reset regardless.
		if (loaded && gl != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glDeleteTextures(1, new int[]{textureId}, 0);
			loaded = false;
			TextureCache.loadedCount--;
		}
		
		// Cached meshes index atlas quads that are about to be reset, so they are freed too.
		clear();
		// The next load starts an empty texture, so every glyph is rasterized again.
		cursorX = 0;
		cursorY = 0;
		Arrays.fill(glyphIndex, (short) -1);
		atlas.reset();
	}
	
	@Override
	public final void load(GL10 gl) {
		// The first load allocates the full texture with no pixel data; later calls just bind it
		// before uploading.
		if (!loaded) {
			int[] texIds = new int[1];
			gl.glGenTextures(1, texIds, 0);
			textureId = texIds[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);  
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);  
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);  
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, 
					GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);		
			loaded = true;
			TextureCache.loadedCount++;		
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}
		
		// Each queued bitmap is copied to its recorded atlas position, then the queue is emptied.
		synchronized (pendingBitmaps) {
			if (pendingBitmaps.size() > 0) {
				for (int i = 0; i < pendingBitmaps.size(); i++) {
					Bitmap bitmap = (Bitmap) pendingBitmaps.get(i);
					GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 
						((Integer) pendingCursorX.get(i)).intValue(), 
						((Integer) pendingCursorY.get(i)).intValue(),
						bitmap
					);
				}
				
				pendingBitmaps.clear();
				pendingCursorX.clear();
				pendingCursorY.clear();
			}
		}
	}
}
