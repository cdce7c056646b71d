package com.tordetix.a.c.geometry;

/**
 * 位置坐标
 * 
 */
public final class Point {

	/**
	 * X坐标
	 */
	public int originX = 0;

	/**
	 * Y坐标
	 */
	public int originY = 0;

	/**
	 * 缺省构造函数
	 */
	public Point() {
		originX = 0;
		originY = 0;
	}

	/**
	 * 参数未使用,坐标置为原点
	 * 
	 * @param unused
	 */
	public Point(byte unused) {
		// The fields already start at zero; these assignments only restate that.
		originX = 0;
		originY = 0;
	}
}
