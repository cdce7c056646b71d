/*
 * Adds no config logic of its own; configs for the view are picked by RgbConfigChooser.
 */
package com.tordetix.droid.atlas;

/**
 * Keeps the same GLView that is also passed to the base class.
 */
final class DefaultConfigChooser extends RgbConfigChooser {

	final GLView surfaceView;

    public DefaultConfigChooser(GLView view)
    {
        super(view);
        this.surfaceView = view;
    }
}
