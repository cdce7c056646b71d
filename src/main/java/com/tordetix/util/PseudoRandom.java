/*
 * A 48-bit linear congruential generator: each draw advances seed by a multiply-add modulo 2 to
 * the 48 and returns its top bits. Synchronization serializes concurrent draws.
 */
package com.tordetix.util;

public final class PseudoRandom {
    private long seed;

    public PseudoRandom() {
        this(System.currentTimeMillis());
    }

    public PseudoRandom(long initialSeed) {
        this.setSeed(initialSeed);
    }

    private synchronized void setSeed(long newSeed) {
        this.seed = 0x5DEECE66DL ^ newSeed & 0xFFFFFFFFFFFFL;
    }

    private synchronized int next(int bits) {
        long nextSeed;
        this.seed = nextSeed = this.seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
        // Keeps the top bits of the 48, so next(32) spans the full signed int range.
        return (int)(nextSeed >>> 48 - bits);
    }

    public final int nextInt() {
        return this.next(32);
    }

    public final int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        // A power-of-two bound is handled by scaling, which keeps the high bits; bound 8 keeps the
        // top three.
        if ((bound & -bound) == bound) {
            return (int)((long)bound * this.next(31) >> 31);
        }
        int bits;
        int value;
        // reject values from the incomplete last range to keep the result uniform
        do {
            bits = this.next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }
}
