/*
 * Makes and destroys the EGL context. The client version is read from the view each time a context
 * is made.
 */
package com.tordetix.droid.atlas;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates a context for the view's eglContextClientVersion; 0 leaves the version to EGL.
 */
final class DefaultContextFactory implements ContextFactory {
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	private final GLView view;

	DefaultContextFactory(GLView view) {
		this.view = view;
	}

	@Override
	public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		int version = view.eglContextClientVersion;
		// Example: version 2 gives {EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE}, and version 0 passes
		// a null attribute list.
		int[] attribs = version != 0
				? new int[] { EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE }
				: null;
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
	}

	@Override
	public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		// A failed destroy throws with the EGL error code instead of returning quietly.
		if (!egl.eglDestroyContext(display, context)) {
			throw new RuntimeException("eglDestroyContext failed: " + egl.eglGetError());
		}
	}
}
