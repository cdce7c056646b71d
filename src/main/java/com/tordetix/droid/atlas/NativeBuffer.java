/*
 * Holds one direct, native-order byte buffer of capacity*4 bytes, with int and float views over
 * the same memory, so ints written as raw float bits can be read back as floats. bucket records
 * the BufferPools bucket, or -1 if the buffer is not pooled.
 */
package com.tordetix.droid.atlas;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class NativeBuffer {
    protected ByteBuffer bytes;
    protected IntBuffer ints;
    protected FloatBuffer floats;
    protected int bucket;
    protected int capacity;
    protected boolean reusable;

    public NativeBuffer(int ints, int bucket) {
        this.capacity = ints;
        this.bucket = bucket;
        bytes = ByteBuffer.allocateDirect(ints * 4).order(ByteOrder.nativeOrder());
        this.ints = bytes.asIntBuffer();
        floats = bytes.asFloatBuffer();
        reusable = true;
    }

    public final void rewind() {
        ((Buffer) ints).position(0);
        ((Buffer) floats).position(0);
    }

    public final void putInts(int[] data, int length) {
        // Writes through the int view and moves the float view ahead by the same count, so both
        // positions stay equal.
        ints.put(data, 0, length);
        ((Buffer) floats).position(floats.position() + length);
    }

    public final FloatBuffer getFloats() {
        return floats;
    }

    public final boolean isReusable() {
        return reusable;
    }

    public final void markDiscarded() {
        reusable = false;
    }
}
