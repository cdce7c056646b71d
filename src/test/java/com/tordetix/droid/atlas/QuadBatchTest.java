/*
 * Checks that a QuadBatch grows past its initial capacity and keeps per-quad widths. It also
 * checks that RenderBatch still applies its scale when an unclipped draw follows a clipped one.
 * recordingGl is shared with GlyphTextureCacheTest and stands in for GL by logging method names.
 * ClipCanvas's static size and clipAll flag are global state, so the test puts clipAll back in a
 * finally block.
 */
package com.tordetix.droid.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.net.MidpRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class QuadBatchTest {
	/** A GL that only records the names of the calls made on it. */
	static GL10 recordingGl(List<String> calls) {
		// The handler returns null for every method, so only GL10 methods returning void or an
		// object can be called through it; a method returning a primitive would throw
		// NullPointerException on unboxing.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
	}

	@Test
	public void aBatchForOneQuadTakesASecond() {
		GlTexture texture = new GlTexture();
		texture.width = 64;
		texture.height = 64;
		// Room for one quad, so the second addQuad below must grow the batch.
		QuadBatch batch = new QuadBatch(texture, 1);
		batch.addQuad(0, 0, 16, 16);
		// addQuad returns the index of the new quad, here 1.
		assertEquals(1, batch.addQuad(16, 0, 8, 16));
		assertEquals(8, batch.getWidth(1));
	}

	/** A draw without clipping after a clipped draw cached its scale still scales its projection. */
	@Test
	public void anUnclippedDrawAfterAClippedOneKeepsItsScale() {
		List<String> calls = new ArrayList<>();
		GL10 gl = recordingGl(calls);
		// These static screen sizes are shared by every test in the run.
		ClipCanvas.width = 480;
		ClipCanvas.height = 800;
		RenderBatch batch = new RenderBatch(0, 0, 2f, null);
		try {
			ClipCanvas.clipAll = true;
			batch.draw(gl);
			ClipCanvas.clipAll = false;
			// Only the calls from the second, unclipped draw are kept for the assertions.
			calls.clear();
			batch.draw(gl);
		} finally {
			ClipCanvas.clipAll = false;
		}
		// The projection is reset first, so glScalef must come after it for the scale of 2 to
		// apply.
		assertEquals("glLoadIdentity", calls.get(0));
		assertTrue(calls.toString(), calls.contains("glScalef"));
	}
}
