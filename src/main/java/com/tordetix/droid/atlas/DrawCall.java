package com.tordetix.droid.atlas;

/**
 * Represents a draw call for the RenderBatch class.
 */
public final class DrawCall {
	/**
	 * Can only be constructed within this package; RenderBatch builds them.
	 */
	protected DrawCall(){}
	
	public RenderBatch batch;
	
	public GlTexture texture;
	
	public NativeBuffer texCoords;
	
	public DirectShortBuffer vertices;
	
	public int count;
	
	public boolean lineStrip;
}
