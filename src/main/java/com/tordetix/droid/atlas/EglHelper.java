/*
 * Wraps the EGL calls for one render thread, and start must run first. start gets and initializes
 * the default display, picks a config with the view's chooser and makes a context with its
 * factory. createSurface then binds that context to a window surface and returns the GL, possibly
 * wrapped, and swap presents each frame.
 */
package com.tordetix.droid.atlas;

import android.opengl.GLDebugHelper;
import android.view.SurfaceHolder;

import java.io.Writer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL setup for one GLThread: display, config and context in start, the window surface in
 * createSurface, and the buffer swap. GLThread tears surface and context down itself, using the
 * fields directly.
 */
final class EglHelper {
	// GLView.debugFlags bits, as in GLSurfaceView
	private static final int DEBUG_CHECK_GL_ERROR = 1;
	private static final int DEBUG_LOG_GL_CALLS = 2;

	final GLView view;

	/**
	 * Package-visible fields, which GLThread reads and clears when it tears down.
	 */
	EGL10 egl;

	EGLDisplay eglDisplay;

	EGLSurface eglSurface;

	EGLConfig eglConfig;

	EGLContext eglContext;

	EglHelper(GLView view) {
		this.view = view;
	}

	/**
	 * Throws RuntimeException when EGL cannot be set up; GLThread then gives up its ownership.
	 */
	public final void start() {
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed");
		}
		// The array receives the EGL major and minor version, which are not kept.
		if (!egl.eglInitialize(eglDisplay, new int[2])) {
			throw new RuntimeException("eglInitialize failed");
		}
		// The view's configChooser and contextFactory must be set before start is called.
		eglConfig = view.configChooser.chooseConfig(egl, eglDisplay);
		eglContext = view.contextFactory.createContext(egl, eglDisplay, eglConfig);
		if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
			// Cleared so a later teardown does not try to destroy a failed context.
			eglContext = null;
			throw new RuntimeException("createContext failed: " + egl.eglGetError());
		}
		// No surface exists yet, so the first createSurface has nothing to destroy.
		eglSurface = null;
	}

	/**
	 * Replaces any earlier surface and makes the context current on the new one. Returns null when
	 * no surface can be made, which ends the GLThread.
	 */
	public final GL createSurface(SurfaceHolder holder) {
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			// The context is released before the old surface is destroyed, so it is never current
			// on a destroyed surface.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			view.surfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
		}
		eglSurface = view.surfaceFactory.createWindowSurface(egl, eglDisplay, eglConfig, holder);
		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
			return null;
		}
		if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			throw new RuntimeException("eglMakeCurrent failed: " + egl.eglGetError());
		}

		GL gl = eglContext.getGL();
		if (view.glWrapper != null) {
			// A wrapper replaces the context's GL entirely; the debug wrapping below then applies
			// to the wrapper's GL.
			gl = view.glWrapper.getGL();
		}
		if ((view.debugFlags & (DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS)) != 0) {
			// Example: debugFlags 3 wraps the GL with error checks and a LogWriter, while 2 logs
			// calls without error checks.
			int configFlags = (view.debugFlags & DEBUG_CHECK_GL_ERROR) != 0
					? GLDebugHelper.CONFIG_CHECK_GL_ERROR : 0;
			Writer log = (view.debugFlags & DEBUG_LOG_GL_CALLS) != 0 ? new LogWriter() : null;
			gl = GLDebugHelper.wrap(gl, configFlags, log);
		}
		return gl;
	}

	/**
	 * False only when the context was lost, so GLThread rebuilds it; other swap errors are let
	 * pass.
	 */
	public final boolean swap() {
		if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
			// eglGetError also clears the error, so the cause can be read only once.
			return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
		}
		return true;
	}
}
