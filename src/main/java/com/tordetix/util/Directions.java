package com.tordetix.util;

// Directions — constant offset tables: direction steps, a grid of
// x/y offsets in steps of 20, and axis-aligned unit steps.
public final class Directions {

    /**
     * Indexed by direction. Each dirDy entry is the negation of the dirDx entry at the same index.
     */
    public static final int[] dirDx = {0, -1, -1, 0, 1, 0, 0, 1};
    public static final int[] dirDy = {0, 1, 1, 0, -1, 0, 0, -1};
    public static final int[] dirDxAlt = {1, -1, -1, -1, 1, 1, -1, 1};
    public static final int[] dirDyAlt = {-1, -1, -1, 1, 1, -1, 1, 1};
    // x/y pairs on a 20-unit grid
    public static final int[] gridOffsets = {0, 0, 20, 0, 40, 0, 0, 20, 20, 20, 40, 20, 0, 40, 20, 40, 40, 40, 60, 0, 60, 20, 60, 40, 0, 60, 20, 60, 40, 60, 60, 60, 80, 0, 80, 20, 80, 40, 80, 60, 0, 80, 20, 80, 40, 80, 60, 80, 80, 80};

    // x/y pairs of unit steps along the four axes.
    public static final int[] neighborOffsets = {0, 1, 0, -1, 1, 0, -1, 0, -1, 0, 1, 0, 0, -1, 0, 1};
}
