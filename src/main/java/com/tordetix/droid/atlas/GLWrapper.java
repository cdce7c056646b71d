/*
 * Supplies the GL object in use through getGL.
 */
package com.tordetix.droid.atlas;

import javax.microedition.khronos.opengles.GL;

public interface GLWrapper {
    public GL getGL();
}
