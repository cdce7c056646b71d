package com.tordetix.droid.atlas;

/**
 * Keeps the same GLView that is also passed to the base class.
 */
final class SurfaceViewHolder extends RgbConfigChooser {

	final GLView surfaceView;

    public SurfaceViewHolder(GLView aView)
    {
        super(aView);
        this.surfaceView = aView;
    }
}
