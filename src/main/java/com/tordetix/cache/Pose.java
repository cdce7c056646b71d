/*
 * Declares access to a key-value matrix and an integer coordinate array.
 */
package com.tordetix.cache;

import com.tordetix.util.KeyValueStore;

public interface Pose {
    KeyValueStore getMatrix();
    void setCoords(int[] coords);
    int[] getCoords();
}
