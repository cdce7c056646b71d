/*
 * One decoded frame: id, type, an x value, and count coordinate pairs.
 */
package com.tordetix.a.resource;

public final class Frame {

	public int count;

	public int x;

	public int id;

	public int type;

	public int[] xs;
	public int[] ys;

}
