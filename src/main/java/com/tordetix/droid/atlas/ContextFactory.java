package com.tordetix.droid.atlas;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An interface used to create and destroy EGL contexts.
 */
public interface ContextFactory {
	/**
	 * Create an OpenGL context.
	 * @param egl
	 * @param display
	 * @param config
	 * @return The OpenGL context.
	 */
	EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config);
	
	/**
	 * Destroy the context.
	 * @param egl
	 * @param display
	 * @param context
	 */
	void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
