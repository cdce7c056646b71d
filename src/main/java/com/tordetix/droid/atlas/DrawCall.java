package com.tordetix.droid.atlas;

/**
 * Represents a draw call for the QuadBatch2 class.
 */
public final class DrawCall {
	/**
	 * Can only be constructed within this package; QuadBatch2 builds them.
	 */
	protected DrawCall(){}
	
	public QuadBatch2 batch;
	
	public GlTexture texture;
	
	public NativeBuffer texCoords;
	
	public DirectShortBuffer vertices;
	
	public int count;
	
	public boolean triangleStrip;
}
