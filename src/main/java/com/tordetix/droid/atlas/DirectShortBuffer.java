/*
 * Holds shorts in a direct native-order buffer: put copies arrays in, rewind resets the position,
 * getShortBuffer exposes the view, and a valid flag starts true until invalidate.
 */
package com.tordetix.droid.atlas;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class DirectShortBuffer {
	/**
	 * Create a direct buffer holding the given number of shorts.
	 * @param capacity
	 */
	public DirectShortBuffer(int capacity, int bucket){
		this.capacity = capacity;
		this.bucket = bucket;
		// Two bytes per short: 100 shorts allocate 200 bytes.
		byteBuffer = ByteBuffer.allocateDirect(capacity * 2).order(ByteOrder.nativeOrder());
		shortBuffer = byteBuffer.asShortBuffer();
		valid = true;
	}
	
	public final void rewind(){
		((Buffer) shortBuffer).position(0);
	}
	
	public final void put(short[] array, int size){
		// Throws BufferOverflowException if fewer than size slots remain.
		shortBuffer.put(array, 0, size);
	}
	
	protected int bucket;
	
	protected int capacity;
	
	final public ShortBuffer getShortBuffer(){
		return shortBuffer;
	}
	
	protected ByteBuffer byteBuffer;
	
	protected ShortBuffer shortBuffer;
	
	public final boolean isValid(){
		return valid;
	}
	
	final public void invalidate() {
		valid = false;
	}
	
	protected boolean valid;
}
