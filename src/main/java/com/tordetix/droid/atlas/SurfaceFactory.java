package com.tordetix.droid.atlas;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An interface for customizing the eglCreateWindowSurface and eglDestroySurface
 * calls.
 */
public interface SurfaceFactory {
	/**
	 * Create a window surface.
	 * @param egl The EGL instance.
	 * @param display The display connection.
	 * @param eglConfig The EGL configuration.
	 * @param nativeWindow The native window.
	 * @return The created surface.
	 */
	EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig eglConfig,
			Object nativeWindow);
	
	/**
	 * Destroy a surface.
	 * @param egl
	 * @param display
	 * @param surface
	 */
	void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
}
