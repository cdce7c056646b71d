/*
 * Picks an EGL config for an RGB565 surface with at least a 16-bit depth buffer: the spec passed
 * to the base class narrows EGL's candidates, and filterConfigs then takes the first one whose
 * depth and stencil reach the preferred sizes and whose red, green, blue and alpha sizes match
 * exactly.
 */
package com.tordetix.droid.atlas;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class RgbConfigChooser extends BaseConfigChooser {
	final GLView view2;
	
	/**
	 * One scratch slot reused by every attribute query, so concurrent calls would overwrite each
	 * other's results.
	 */
	private int[] attribValue = new int[1];
	
	public RgbConfigChooser(final GLView view){
		super(view, new int[] {
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE });
		
		// Cache the view.
		view2 = view;
	}
	
	private int getConfigAttrib(EGL10 egl, EGLDisplay display,
			EGLConfig config, int attribute){
		// A failed query reads as 0, which fails the depth check (0 < 16) and so skips that
		// config.
		return egl.eglGetConfigAttrib(display, config, attribute, attribValue) ?
				attribValue[0] : 0;
	}
	
	/**
	 * The preferred red size.
	 */
	protected int redSize = 5;
	
	/**
	 * The preferred green size.
	 */
	protected int greenSize = 6;
	
	/**
	 * The preferred blue size.
	 */
	protected int blueSize = 5;
	
	/**
	 * The preferred alpha size.
	 */
	protected int alphaSize = 0;
	
	/**
	 * The preferred depth size.
	 */
	protected int depthSize = 16;
	
	/**
	 * The preferred stencil size.
	 */
	protected int stencilSize = 0;
	
	@Override
	public final EGLConfig filterConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
		// Choose a config with the correct values.
		for (EGLConfig config : configs){
			int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
			int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
			
			// Depth and stencil may exceed the preferred sizes, so a 24-bit depth passes, but
			// colors must match exactly, so an RGB888 config is skipped.
			if ((d >= depthSize) && (s >= stencilSize)){
				int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
				int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
				int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
				int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
				
				if ((r == redSize) && (g == greenSize) && (b == blueSize)
           			&& (a == alphaSize))
            			return config;
			}
		}
		
		// Null means no candidate fit; chooseConfig in the base class turns it into an exception.
		return null;
	}
}
