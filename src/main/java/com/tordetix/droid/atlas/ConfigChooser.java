package com.tordetix.droid.atlas;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An interface for choosing an EGLConfig configuration from a list of
 * potential configurations.
 */
public interface ConfigChooser {
	/**
	 * Choose a configuration for the display.
	 * @param egl
	 * @param display
	 * @return The EGLConfig to use.
	 */
	EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
