/*
 * Callbacks for one GL thread: surface setup after every new or lost EGL context, a call on each
 * size change, then one draw call per frame.
 */
package com.tordetix.droid.atlas;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The drawing side of a GLView, called on its GLThread.
 */
public interface Renderer {
	/**
	 * Called after a new EGL context has been made, also after one was lost.
	 */
	void onSurfaceCreated(GL10 gl, EGLConfig config);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void onDrawFrame(GL10 gl);
}
