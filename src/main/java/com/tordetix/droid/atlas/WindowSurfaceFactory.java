/*
 * Creates and destroys EGL window surfaces by passing straight through to EGL10.
 */
package com.tordetix.droid.atlas;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An EGL surface factory.
 */
final class WindowSurfaceFactory implements SurfaceFactory {

	@Override
	final public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
			Object nativeWindow) {
		// A null attribute list leaves the window surface with EGL's defaults.
		return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	}

	@Override
	final public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		egl.eglDestroySurface(display, surface);
	}
}
