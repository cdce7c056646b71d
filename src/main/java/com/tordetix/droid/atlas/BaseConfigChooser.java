package com.tordetix.droid.atlas;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

abstract class BaseConfigChooser implements ConfigChooser {
	final GLView view;
	
	public BaseConfigChooser(final GLView view, int[] configSpec){
		// Cache the view.
		this.view = view;
		
		if (this.view.eglContextClientVersion == 2){
			// configSpec must end with EGL_NONE. That entry is left out and appended again after the
			// two new ones. Example: a 13-entry spec becomes 15 entries.
			int len = configSpec.length;
			
			// Create a second array.
			int[] temp = new int[len + 2];
			System.arraycopy(configSpec, 0, temp, 0, len - 1); // Leave out EGL_NONE.
			temp[len - 1] = EGL10.EGL_RENDERABLE_TYPE;
			temp[len] = EGL14.EGL_OPENGL_ES2_BIT;
			temp[len + 1] = EGL10.EGL_NONE;
			
			// Apply the configuration specification.
			configSpec = temp;
		}
		
		this.configSpec = configSpec;
	}
	
	/**
	 * The configSpec.
	 */
	protected int[] configSpec;
	
	@Override
	public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display){
		int[] configCount = new int[1];
		
		// Query the number of matching configurations first.
		if (!egl.eglChooseConfig(display, configSpec, null, 0, configCount)){
			throw new IllegalArgumentException("eglChooseConfig failed");
		}
		
		// Get the number of matching configurations
		int size = configCount[0];
		
		if (size <= 0){
			throw new IllegalArgumentException("No configs match configSpec");
		}
		
		// Create an EGLConfig array of the specified size.
		EGLConfig[] configs = new EGLConfig[size];
		
		if (!egl.eglChooseConfig(display, configSpec, configs, size, configCount)){
			throw new IllegalArgumentException("eglChooseConfig#2 failed");
		}
		
		// Subclasses choose among the matches, and a null result is turned into an exception.
		EGLConfig config = filterConfigs(egl, display, configs);
		
		if (config == null){
			throw new IllegalArgumentException("No config chosen");
		}
		
		return config;
	}
	
	/**
	 * Filter the configs.
	 * @param egl
	 * @param display
	 * @param configs
	 * @return EGLConfig
	 */
	abstract EGLConfig filterConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs);
}
