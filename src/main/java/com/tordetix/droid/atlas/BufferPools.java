/*
 * Keeps two static pools of direct buffers, one of NativeBuffer and one of DirectShortBuffer, each
 * split into buckets of doubling size from 12 to 12288 elements. An obtain call maps the requested
 * count to the smallest bucket that fits, then hands back the last buffer pooled there or a new
 * buffer of the full bucket size. A recycle call rewinds the buffer and puts it back in its
 * bucket. Requests above 12288 get an exact-size buffer with bucket -1, which recycling drops.
 */
package com.tordetix.droid.atlas;

import java.util.ArrayList;
import java.util.List;

public final class BufferPools {
    protected static int[] bucketSizes = new int[]{
            12, 24, 48, 96, 192, 384,
            768, 1536, 3072, 6144, 12288
    };
    /**
     * Entry i holds the idle buffers of capacity bucketSizes[i], and the secondary pool mirrors it
     * for short buffers.
     */
    protected static List[] bufferPool = new List[bucketSizes.length];
    protected static List[] secondaryPool = new List[bucketSizes.length];

    static {
        for (int i = 0; i < bucketSizes.length; i++) {
            bufferPool[i] = new ArrayList();
            secondaryPool[i] = new ArrayList();
        }
    }

    public static NativeBuffer obtainBuffer(int ints) {
        NativeBuffer buffer;
        final int bucketIndex = bucketIndex(ints);
        if (bucketIndex == -1) {
            buffer = new NativeBuffer(ints, -1);
        } else {
            final List list = bufferPool[bucketIndex];
            if (list.size() > 0) {
                buffer = (NativeBuffer) list.remove(list.size() - 1);
            } else {
                // The buffer may be larger than asked: a request for 100 gets a 192-element
                // buffer.
                buffer = new NativeBuffer(bucketSizes[bucketIndex], bucketIndex);
            }
        }
        return buffer;
    }

    public static void recycleBuffer(NativeBuffer buffer) {
        // Buffers marked discarded are not pooled, so they are never handed out again.
        if (buffer.isReusable()) {
            final int bucket = buffer.bucket;
            if (bucket != -1) {
                buffer.rewind();
                bufferPool[bucket].add(buffer);
            }
        }
    }

    public static DirectShortBuffer obtainSecondary(int shorts) {
        DirectShortBuffer buffer;
        final int bucketIndex = bucketIndex(shorts);
        if (bucketIndex == -1) {
            buffer = new DirectShortBuffer(shorts, -1);
        } else {
            final List list = secondaryPool[bucketIndex];
            if (list.size() > 0) {
                buffer = (DirectShortBuffer) list.remove(list.size() - 1);
            } else {
                buffer = new DirectShortBuffer(bucketSizes[bucketIndex], bucketIndex);
            }
        }
        return buffer;
    }

    public static void recycleSecondary(DirectShortBuffer buffer) {
        if (buffer.isValid()) {
            final int bucket = buffer.bucket;
            if (bucket != -1) {
                buffer.rewind();
                secondaryPool[bucket].add(buffer);
            }
        }
    }

    /**
     * Picks one of four ranges of indices by the count and scans that range for the first size
     * that fits. For example, 100 falls in 49..384, so indices 3..5 are scanned and index 4 (192)
     * is returned. Anything above 12288 yields -1.
     */
    private static int bucketIndex(int shorts) {
        int start, end;
        if (shorts <= 384) {
            if (shorts <= 48) {
                start = 0;
                end = 3;
            } else {
                start = 3;
                end = 6;
            }
        } else if (shorts <= 3072) {
            start = 6;
            end = 9;
        } else {
            start = 9;
            end = 11;
        }
        for (int i = start; i < end; i++) {
            if (bucketSizes[i] >= shorts) {
                return i;
            }
        }
        return -1;
    }
}
