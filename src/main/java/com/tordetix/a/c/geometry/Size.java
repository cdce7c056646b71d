package com.tordetix.a.c.geometry;

/**
 * 尺寸
 * 
 */
public final class Size {

	/**
	 * 宽度
	 */
	public short width = 0;
	/**
	 * 高度
	 */
	public short height = 0;

	/**
	 * 缺省构造函数
	 */
	public Size() {
		width = 0;
		height = 0;
	}

	/**
	 * 构造函数
	 * 
	 * @param width
	 * @param height
	 */
	public Size(short width, short height) {
		// Takes shorts, so callers holding ints must cast and accept wrapping past 32767.
		this.width = width;
		this.height = height;
	}
}
