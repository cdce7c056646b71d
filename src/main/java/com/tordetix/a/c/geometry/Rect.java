/*
 * Rectangle given by left, top, width and height that can be clipped in place to another
 * rectangle.
 */
package com.tordetix.a.c.geometry;

/**
 * 矩形区域,可与另一矩形求交
 */
public final class Rect {
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;

	public Rect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * The shared right and bottom edges are the smaller ones; (0,0,10,10) clipped by (5,5,10,10)
	 * gives (5,5,5,5). With no overlap, such as against (20,0,5,5), left becomes 20, which is not
	 * below right 10, so all four fields are zeroed.
	 */
	public final void intersect(int left, int top, int width, int height) {
		int right = this.left + this.width < left + width ? this.left
				+ this.width : left + width, bottom = this.top + this.height < top
				+ height ? this.top + this.height : top + height;

		if (this.left < left) {
			this.left = left;
		}
		if (this.top < top) {
			this.top = top;
		}

		if (this.top < bottom && this.left < right) {
			this.width = right - this.left;
			this.height = bottom - this.top;
		} else {
			this.left = 0;
			this.top = 0;
			this.width = 0;
			this.height = 0;
		}
	}
}
