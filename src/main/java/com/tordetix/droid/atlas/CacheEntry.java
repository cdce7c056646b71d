/*
 * One cached string's meshes, origin and last-use stamp, linked into a circular recency list.
 */
package com.tordetix.droid.atlas;

public final class CacheEntry {
	public String 	text;
	public int 		originX;
	public int 		originY;
	public int 		lastUsed;
	public DrawCall bodyMesh;
	public DrawCall outlineMesh;

	protected CacheEntry() {}
	
	public CacheEntry prev;
	public CacheEntry next;
}
