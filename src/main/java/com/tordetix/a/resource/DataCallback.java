/*
 * Declares a single callback that receives one block of bytes and may fail with an IOException.
 */
package com.tordetix.a.resource;

import java.io.IOException;

public interface DataCallback {
    void onData(byte[] data) throws IOException ;
}
