/*
 * Only stores the ten settings in public fields. Nothing checks their ranges; any code that builds
 * or reads an instance has to do that.
 */
package com.tordetix.ui;

/**
 * Scroll style of a ScrollText, built from the 10-int array that props[52] resolves to: the text
 * window (offset and size inside the inner rect), the paints to wait between steps, the scroll
 * mode (0/1 vertical, 2/3 horizontal, 4/5 bounce; see ScrollText.paint), the step, the gap before
 * the text repeats, and the paints to hold at each end of a bounce.
 */
public final class AnimationFrame {
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	public int delay;
	public int mode;
	public int step;
	public int spacing;
	public int holdAtStart;
	public int holdAtEnd;

	/**
	 * Each argument is copied into the field of the same name, in declaration order, with no
	 * checks.
	 */
	public AnimationFrame(int offsetX, int offsetY, int width, int height, int delay, int mode,
			int step, int spacing, int holdAtStart, int holdAtEnd)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
		this.delay = delay;
		this.mode = mode;
		this.step = step;
		this.spacing = spacing;
		this.holdAtStart = holdAtStart;
		this.holdAtEnd = holdAtEnd;
	}
}
