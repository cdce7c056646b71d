/*
 * Builds a display list for OpenGL ES 1.x in two stages. The add methods append coordinates to
 * shared pending arrays while the texture and color stay the same. A change of texture or color, a
 * line strip, an appended batch, an added call or draw itself flushes: the pending data is copied
 * into pooled native buffers and recorded as a DrawCall with its color. draw sets up the 2D
 * projection from x, y, the offsets, scale and viewport, then issues each call, skipping GL state
 * changes already recorded in ClipCanvas's statics. release hands the pooled buffers back and
 * empties the list so the batch can be reused.
 */
package com.tordetix.droid.atlas;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Collects quads and untextured triangles into pending arrays and turns them into a DrawCall
 * whenever the texture or color changes. colors[i] always holds the color for drawCalls.get(i).
 */
public final class RenderBatch {
	/**
	 * Create a new batch with the given reference size
	 * and viewport.
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 * @param scale The viewport's scale.
	 * @param viewport The viewport.
	 */
	public RenderBatch(float x, float y, float scale, Rect viewport){
		// Ten quads means 120 entries in each coordinate array.
		this(x, y, scale, viewport, 10);
	}
	
	/**
	 * Create a new batch with the given reference size
	 * and viewport.
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 * @param scale The viewport's scale.
	 * @param viewport The viewport.
	 * @param capacity The number of quads pre-allocated.
	 */
	public RenderBatch(float x, float y, float scale, Rect viewport,
			int capacity){		
		// Coordinate arrays.
		texCoords = new int[capacity * 12];
		// Both arrays share one offset: a triangle takes 6 entries (3 vertices x 2 coordinates),
		// so a quad takes 12 entries.
		vertices = new short[capacity * 12];
		// Nothing is pending, so the first add writes at offset 0.
		triangleCount = 0;
		
		// Set fields.
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.viewport = viewport;
	}
	
	/**
	 * DrawCall objects in draw order; appendBatch can add calls that another batch owns.
	 */
	protected List drawCalls = new ArrayList<>();
	
	/**
	 * The buffer is left rewound so GL reads from its start. It comes from the secondary pool, and
	 * release() hands it back there.
	 */
	private static DirectShortBuffer createBuffer(short[] array, int size){
		// Obtained from the pool with the requested size; release returns it through
		// recycleSecondary.
		DirectShortBuffer buffer = BufferPools.obtainSecondary(size);
		buffer.put(array, size);
		buffer.rewind();
		return buffer;
	}
	
	/**
	 * Grows colors by doubling so it stays parallel to drawCalls, then stores the color at the
	 * index of the call just added.
	 */
	private void appendDrawCall(DrawCall call, int color){
		drawCalls.add(call);
		
		// Double the capacity of the colors if necessary.
		if (drawCalls.size() > colors.length){
			// Example: with 10 colors, the 11th call grows the array to 20.
			int[] newColors = new int[colors.length * 2];
			System.arraycopy(colors, 0, newColors, 0, colors.length);
			colors = newColors;
		}
		
		// The new call's index is size - 1, because it was added above.
		colors[drawCalls.size() - 1] = color;
	}
	
	/**
	 * Return the batch's X coordinate.
	 */
	final public float getX(){
		return x;
	}
	
	/**
	 * Set the batch's X coordinate.
	 * @param x
	 */
	final public void setX(float x){
		this.x = x;
	}
	
	/**
	 * A width or height of -1 means the size is read from the source batch.
	 */
	final public void addQuad(QuadBatch batch, int quad, int transform, int x,
			int y, int color){
		addQuadSized(batch, quad, transform, x, y, -1, -1, color);
	}
	
	final public void addQuadSized(QuadBatch batch, int quad, int transform, int x,
			int y, int width, int height, int color){
		// Does the given quad use another texture? If the color is
		// different we also need to flush.
		if (texture != batch.texture || color != this.color){
			// After a flush the texture is null and the color is -1, so the first textured add
			// after it always comes here; flush then has nothing to do.
			flush();
			
			// Set our texture to the batch's texture.
			texture = batch.texture;
			
			// Update the color.
			this.color = color;
		}
		
		// Create new arrays if there isn't enough space.
		int offset = triangleCount * 3 * 2;
		
		// Both arrays grow together so the shared offset stays valid. Example: with length 120,
		// increase = 120/3/4*3/2*4 = 60, so newSize = 180. With length 12, 12 * 1.5 rounds down to
		// 12, so offset + 12 = 24 wins.
		if (offset + 12 > texCoords.length){
			int increase = (texCoords.length / 3 / 4) * 3 / 2 * 4;
			// increase * 3 is about 1.5 times the length, rounded down to a multiple of 12. offset
			// + 12 covers the cases where that is too small.
			int newSize = Math.max(increase * 3, offset + 12);
			
			int[] newTexCoords = new int[newSize];
			System.arraycopy(texCoords, 0, newTexCoords, 0, texCoords.length);
			texCoords = newTexCoords;
			
			short[] newVertices = new short[newSize];
			System.arraycopy(vertices, 0, newVertices, 0, vertices.length);
			vertices = newVertices;
		}
		
		// Add the quad.
		batch.writeTexCoords(quad, transform, texCoords, offset);
		
		// Get the width/height if we don't already have it.
		if (width == -1){
			// Sizes come from the source batch only when the caller passed -1.
			width = batch.getWidth(quad);
		}
		
		if (height == -1){
			height = batch.getHeight(quad);
		}
		
		// A transform of 4 or more is treated as rotated: width runs along y and height along x.
		boolean rotated = transform >= 4;
		
		// Y is stored negated. With the projection in draw(), y = 0 lands at the top edge, and a
		// quad grows downward by subtracting its height.
		int yflip = -y;
		
		// Rotated quad: width and height swap axes.
		if (rotated){
			// Six vertices form two triangles. Values are cast to short, so a coordinate outside
			// -32768..32767 wraps.
			vertices[offset++] = (short) x;
			// The triangles are (x, -y), (x, -y - width), (x + height, -y) and (x, -y - width), (x
			// + height, -y), (x + height, -y - width), so the quad is height wide and width tall.
			vertices[offset++] = (short) yflip;
			vertices[offset++] = (short) x;
			vertices[offset++] = (short) (yflip - width);
			vertices[offset++] = (short) (x + height);
			vertices[offset++] = (short) yflip;
			vertices[offset++] = (short) x;
			vertices[offset++] = (short) (yflip - width);
			vertices[offset++] = (short) (x + height);
			vertices[offset++] = (short) yflip;
			vertices[offset++] = (short) (x + height);
			vertices[offset++] = (short) (yflip - width);
		}
		else {
			// Example: x 5, y 10, width 30 and height 20 give the triangles (5, -30), (35, -30),
			// (5, -10) and (35, -30), (5, -10), (35, -10).
			vertices[offset++] = (short) x;
			vertices[offset++] = (short) (yflip - height);
			vertices[offset++] = (short) (x + width);
			vertices[offset++] = (short) (yflip - height);
			vertices[offset++] = (short) x;
			vertices[offset++] = (short) yflip;
			vertices[offset++] = (short) (x + width);
			vertices[offset++] = (short) (yflip - height);
			vertices[offset++] = (short) x;
			vertices[offset++] = (short) yflip;
			vertices[offset++] = (short) (x + width);
			vertices[offset++] = (short) yflip;
		}
		
		// Two triangles were added.
		triangleCount += 2;
	}
	
	/**
	 * x and y, together with offsetX and offsetY, shift everything the batch draws; only draw
	 * reads them.
	 */
	protected float x;
	
	protected float y;
	
	protected float scale;
	
	/**
	 * Only stored and returned here.
	 */
	protected ClipCanvas renderState;
	
	final public void setRenderState(ClipCanvas renderState){
		this.renderState = renderState;
	}
	
	/**
	 * Both batches are flushed so their pending triangles become calls first. The other batch's
	 * DrawCall objects are shared, not copied. Only the batch that owns a call recycles its
	 * buffers in release().
	 */
	final public void appendBatch(RenderBatch batch){
		// Flush both batches.
		flush();
		// Flushing the other batch first makes its pending triangles part of the calls copied
		// below.
		batch.flush();
		
		// Check that our colors array is large enough.
		if (drawCalls.size() + batch.drawCalls.size() > colors.length){
			// Grows to at least the combined count, since doubling alone may not be enough.
			int[] newColors = new int[Math.max(
					colors.length * 2,
					drawCalls.size() + batch.drawCalls.size())];
			// Example: with 10 colors, 8 own calls and 15 appended, doubling gives only 20, so the
			// array grows to 23.
			System.arraycopy(colors, 0, newColors, 0, colors.length);
			colors = newColors;
		}
		
		// Append the draw calls.
		System.arraycopy(batch.colors, 0, colors,
				drawCalls.size(), batch.drawCalls.size());
		// The other batch's colors were copied into the slots right after this batch's calls, so
		// colors stays parallel once the calls are added.
		drawCalls.addAll(batch.drawCalls);
	}
	
	/**
	 * Flushing first keeps the pending triangles ahead of this call in draw order.
	 */
	final public void addDrawCall(DrawCall call, int color){
		flush();
		
		// Grows the array before the add, so the index below is always in range.
		if (drawCalls.size() + 1 > colors.length){
			int[] newColors = new int[colors.length * 2];
			System.arraycopy(colors, 0, newColors, 0, colors.length);
			colors = newColors;
		}
		
		// Stored before the add, at the index the call will take.
		colors[drawCalls.size()] = color;
		drawCalls.add(call);
	}
	
	protected Rect viewport;
	
	/**
	 * Compared by reference in draw, so changing the fields of the same Rect is not seen as a new
	 * viewport.
	 */
	final public void setViewport(Rect viewport){
		this.viewport = viewport;
	}
	
	/**
	 * The projection, bound texture and color are cached in static ClipCanvas fields shared by all
	 * batches, so GL state is only changed when it differs.
	 */
	final public void draw(GL10 gl){
		// Flush pending operations.
		flush();
		
		// Are we clipping?
		if (ClipCanvas.clipAll){
			// When clipping, the translation is part of the cached projection, so a change in x, y
			// or the offsets also rebuilds it.
			float transX = x + offsetX;
			float transY = y + offsetY;
			
			// Should we update the projection?
			if (scale != ClipCanvas.cachedScale
				|| viewport != ClipCanvas.cachedViewport
				|| transX != ClipCanvas.cachedTranslateX
				|| transY != ClipCanvas.cachedTranslateY
				){
				// Setup the projection matrix for 2D rendering.
				gl.glLoadIdentity();
				
				// Example: with a 480x800 surface, scale 1 and no translation, x = 0 maps to -1
				// and x = 480 to 1. Stored y = 0 maps to 1 and stored y = -800 maps to -1.
				if (viewport == null){
					// Without a viewport, the whole surface is used.
					gl.glViewport(0, 0, ClipCanvas.width, ClipCanvas.height);
					gl.glScalef(2.0f * scale / ClipCanvas.width, 2.0f * scale / ClipCanvas.height,
							1.0f);
					// Example: width 480, scale 1 and transX 100 give an x translation of -140, so
					// x = 140 lands at the center and everything shows 100 pixels to the right.
					gl.glTranslatef(-(ClipCanvas.width / (2.0f * scale) - transX / scale),
							ClipCanvas.height / (2.0f * scale) - transY  / scale,
							0.0f);
				}
				else {
					// The GL viewport origin is the bottom-left corner, so the top-down rect's y
					// is converted to height - y - h (all scaled).
					gl.glViewport((int) (viewport.x * scale),
							(int) (ClipCanvas.height
									- viewport.y * scale
									- viewport.height * scale
							),
							(int) (viewport.width * scale),
							(int) (viewport.height * scale));
					// The viewport rect is scaled into surface pixels, while the projection spans
					// viewport.width by viewport.height units, so scale is left out here. Example:
					// a 240x400 rect at scale 2 fills 480x800 pixels.
					gl.glScalef(2.0f / viewport.width, 2.0f / viewport.height,
							1.0f);
					// With no translation, the rect's center, viewport.x + width / 2, lands at the
					// center of the GL viewport.
					gl.glTranslatef(-(viewport.x + viewport.width / 2.0f - transX / scale),
							viewport.y + viewport.height / 2.0f - transY / scale,
							0.0f);
				}
				
				// Update cache.
				ClipCanvas.cachedScale = scale;
				// Later batches with the same scale, viewport and translation then skip this whole
				// setup.
				ClipCanvas.cachedViewport = viewport;
				ClipCanvas.cachedTranslateX = transX;
				ClipCanvas.cachedTranslateY = transY;
			}
		}
		// We are not clipping the drawing area.
		else {
			// Use the identity matrix.
			gl.glLoadIdentity();
		
			// Without clipping, the matrix is rebuilt on every draw, and the cache only decides
			// whether glViewport is called again.
			if (scale != ClipCanvas.cachedScale || viewport != ClipCanvas.cachedViewport){
				// Setup the projection matrix for 2D rendering.
				if (viewport == null){
					gl.glViewport(0, 0, ClipCanvas.width, ClipCanvas.height);
					gl.glScalef(2.0f * scale / ClipCanvas.width, 2.0f * scale / ClipCanvas.height,
							1.0f);
					// The same translation as the clipping branch, written as (width / 2 - x -
					// offsetX) / scale. On a 480-wide surface at scale 1, x = 0 gives -240, the
					// left edge.
					float transX = ClipCanvas.width / 2.0f - x - offsetX;
					float transY = ClipCanvas.height / 2.0f - y - offsetY;
					gl.glTranslatef(-transX / scale, transY / scale, 0.0f);
				}
				else {
					// Here the rect is used unscaled, and scale is applied through glScalef
					// instead.
					gl.glViewport(viewport.x,
							ClipCanvas.height
							- viewport.y
							- viewport.height,
							viewport.width,
							viewport.height);
					gl.glScalef(2.0f * scale / viewport.width,
							2.0f * scale / viewport.height,
							1.0f);
					float transX = (viewport.x + viewport.width / 2.0f)
							- x - offsetX;
					float transY = viewport.y + viewport.height / 2.0f
							- y - offsetY;
					gl.glTranslatef(-transX / scale, transY / scale, 0.0f);
				}
			}
			else {
				// Same scale and viewport as cached: the GL viewport stays, but the identity just
				// loaded needs the scale again before the translation.
				if (viewport == null){
					// The glViewport call is skipped because it matches the cached one.
					gl.glScalef(2.0f * scale / ClipCanvas.width, 2.0f * scale / ClipCanvas.height,
							1.0f);
					float transX = ClipCanvas.width / 2.0f - x - offsetX;
					float transY = ClipCanvas.height / 2.0f - y - offsetY;
					gl.glTranslatef(-transX / scale, transY / scale, 0.0f);
				}
				else {
					gl.glScalef(2.0f * scale / viewport.width,
							2.0f * scale / viewport.height,
							1.0f);
					float transX = (viewport.x + viewport.width / 2.0f)
							- x - offsetX;
					float transY = viewport.y + viewport.height / 2.0f
							- y - offsetY;
					gl.glTranslatef(-transX / scale, transY / scale, 0.0f);
				}
			}
		}
		
		// Draw each call.
		for (int i = 0, j = drawCalls.size(); i < j; i++){
			// Get the draw call.
			DrawCall call = (DrawCall) drawCalls.get(i);
			
			// Bind the texture.
			if (call.texture != ClipCanvas.cachedTexture){
				// A null texture means untextured geometry, so texturing is switched off.
				if ((ClipCanvas.cachedTexture = call.texture) != null){
					gl.glEnable(GL10.GL_TEXTURE_2D);
					// Reached only when the texture differs from the last one drawn by any batch.
					// cachedTexture was set in the test above, so the cache and the enabled state
					// change together.
					ClipCanvas.cachedTexture.load(gl);
				}
				else {
					gl.glDisable(GL10.GL_TEXTURE_2D);
				}
			}
			
			// Update our current color if it changed.
			if (colors[i] != ClipCanvas.cachedColor){
				// Colors are ARGB ints. Example: 0xFF00FF00 gives r=0, g=1, b=0, a=1. The value -1
				// is opaque white.
				ClipCanvas.cachedColor = colors[i];
				// glColor4f takes red, green, blue and alpha in that order, read from bits 16, 8,
				// 0 and 24.
				gl.glColor4f(((ClipCanvas.cachedColor >> 16) & 0xFF)
						/ 255.0f,
						((ClipCanvas.cachedColor >> 8) & 0xFF)
						/ 255.0f,
						((ClipCanvas.cachedColor) & 0xFF)
						/ 255.0f,
						((ClipCanvas.cachedColor >> 24) & 0xFF)
						/ 255.0f);
			}
			
			// Untextured calls have no texCoords buffer, so the texture coordinate pointer is left
			// as it was.
			if (ClipCanvas.cachedTexture != null){
				// Updated the texture coordinates pointer.
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
						call.texCoords.getFloats());
			}
			
			// Update the vertex pointer.
			gl.glVertexPointer(2, GL10.GL_SHORT, 0,
					call.vertices.getShortBuffer());
			
			// Draw a line strip or triangles.
			if (call.lineStrip){
				// For a line strip, count is the number of points; for triangles it is three per
				// triangle.
				gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, call.count);
			}
			else {
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, call.count);
			}
		}
	}
	
	/**
	 * Add a list of vertex coordinates to the batch. The
	 * list specifies how to draw the tiles as triangles.
	 * @param array
	 */
	final public void addTriangles(short[] array, int size, int color){
		// Untextured coordinates need their own draw call. If the color is
		// different we also need to flush.
		if (texture != null || color != this.color){
			// Any texture pending, or a new color, ends the current call, as in addQuadSized.
			flush();
			
			// No texture.
			texture = null;
			
			// Update the color.
			this.color = color;
		}
		
		// Create new arrays if there isn't enough space.
		int offset = triangleCount * 3 * 2;
		
		// size should be a multiple of 6. Leftover entries are copied but not counted, and the
		// next add writes over them. Example: size 12 adds 2 triangles.
		if (offset + size > texCoords.length){
			int increase = (texCoords.length / 3 / 4) * 3 / 2 * 4;
			int newSize = Math.max(increase * 3, offset + size);
			
			// texCoords grows with vertices so the two lengths stay equal, although untextured
			// triangles never write to it.
			int[] newTexCoords = new int[newSize];
			System.arraycopy(texCoords, 0, newTexCoords, 0, texCoords.length);
			texCoords = newTexCoords;
			
			short[] newVertices = new short[newSize];
			System.arraycopy(vertices, 0, newVertices, 0, vertices.length);
			vertices = newVertices;
		}
		
		// Add the coordinates.
		System.arraycopy(array, 0, vertices, offset, size);
		
		// Increase the triangle count.
		triangleCount += size / 6; // 6 coordinates per triangle.
	}
	
	/**
	 * Return the batch's Y coordinate.
	 */
	final public float getY(){
		return y;
	}
	
	/**
	 * Set the batch's Y coordinate.
	 * @param y
	 */
	final public void setY(float y){
		this.y = y;
	}
	
	/**
	 * Add a list of coordinates to the batch. The list is drawn
	 * as a line strip.
	 * @param array
	 */
	final public void addLineStrip(short[] array, int size, int color){
		// Flush the pending triangles.
		flush();
		
		// Create the draw call.
		DrawCall call = new DrawCall();
		// Marks this batch as the owner, so only its release recycles the buffer.
		call.batch = this;
		call.texture = null;
		// Example: size 10 gives 5 points.
		call.count = size / 2; // Two shorts per vertex.
		call.vertices = createBuffer(array, size);
		call.lineStrip = true;
		// The strip becomes its own call right away; nothing of it stays pending.
		appendDrawCall(call, color);
	}

	/**
	 * Return the viewport's scale.
	 */
	final public float getScale(){
		return scale;
	}
	
	/**
	 * Set the viewport's scale.
	 * @param scale
	 */
	final public void setScale(float scale){
		this.scale = scale;
	}
	
	/**
	 * Return the viewport.
	 */
	final public Rect getViewport(){
		return viewport;
	}

	/**
	 * offsetX and offsetY are added to x and y in draw and are read nowhere else.
	 */
	protected float offsetX;
	
	final public void setOffsetX(float offsetX){
		this.offsetX = offsetX;
	}
	
	final public ClipCanvas getRenderState(){
		return renderState;
	}
	
	protected float offsetY;
	
	final public void setOffsetY(float offsetY){
		this.offsetY = offsetY;
	}
	
	/**
	 * A batch that holds only pending triangles is not empty.
	 */
	final public boolean isEmpty(){
		// Pending triangles that are not yet flushed count as content.
		return drawCalls.size() == 0 && triangleCount == 0;
	}

	/**
	 * Flush the pending triangles.
	 */
	protected final void flush(){
		// Anything to flush?
		if (triangleCount > 0){
			// Texture coordinates come from the int array filled by writeTexCoords. Positions come
			// from the short array. Both take 6 entries per triangle.
			DrawCall call = new DrawCall();
			call.batch = this;
			call.texture = texture;
			// Example: 4 pending triangles give a count of 12 and buffers of 24 entries.
			call.count = triangleCount * 3; // Three vertices per triangle.
			
			// Texture coordinates are only needed when textured.
			if (texture != null){
				// Create a texture coordinates buffer.
				int[] array = texCoords;
				int size = triangleCount * 3 * 2;
				// Texture coordinates use the main pool and vertices the secondary pool; release
				// returns each buffer to its own pool.
				NativeBuffer buffer = BufferPools.obtainBuffer(size);
				buffer.putInts(array, size);
				buffer.rewind();
				call.texCoords = buffer;
			}
			
			// Assemble a DirectShortBuffer.
			call.vertices = createBuffer(vertices, triangleCount * 3 * 2);
			call.lineStrip = false;
			appendDrawCall(call, color);
			
			// Flush is complete.
			texture = null;
			// Resetting texture and color makes the next add start a new call.
			color = -1;
			// The arrays keep their size and are written again from offset 0.
			triangleCount = 0;
		}
	}
	
	/**
	 * Returns the pooled buffers of this batch's own calls and drops all calls. Pending triangles
	 * that are not yet flushed are kept.
	 */
	final public void release(){
		for (int i = 0, j = drawCalls.size(); i < j; i++){
			// Recycle the texture coordinate/color buffer.
			DrawCall call = (DrawCall) drawCalls.get(i);
			
			// Ensure we aren't releasing another batch's colors/coords.
			if (call.batch == this){
				// Reached only for this batch's own calls; calls taken in through appendBatch are
				// recycled by their owner's release.
				if (call.texCoords != null){
					BufferPools.recycleBuffer(call.texCoords);
				}
				
				BufferPools.recycleSecondary(call.vertices);
			}
		}
		
		// colors is not cleared; its entries are written again as new calls are added.
		drawCalls.clear();
	}
	
	/**
	 * Texture of the pending triangles; null means untextured or nothing pending.
	 */
	protected GlTexture texture;
	
	/**
	 * Both coordinate arrays always have the same length, and only the first triangleCount * 6
	 * entries of each are pending.
	 */
	protected int[] texCoords;
	
	protected short[] vertices;
	
	/**
	 * Triangles written since the last flush.
	 */
	protected int triangleCount;
	
	/**
	 * -1 marks "no color yet", but it is also a real color (opaque white).
	 */
	protected int color = -1;
	
	/**
	 * The length is always at least drawCalls.size().
	 */
	protected int[] colors = new int[10];
}
