/*
 * Arbitrates EGL ownership between GLThread instances; its own monitor is the lock every GLThread
 * synchronizes on. tryAcquireEgl grants ownership when nobody or the caller already holds it.
 * Otherwise it grants ownership only when multiple contexts are allowed, and failing that asks the
 * owner to release. threadExited and releaseOwner clear the owner and wake waiters.
 */
package com.tordetix.droid.atlas;

import javax.microedition.khronos.opengles.GL10;

final class GLThreadManager {

    private boolean         driverChecked;
    private boolean         multipleContextsAllowed;
    private boolean         checked;
    private int         glVersion;
    private GLThread    eglOwner;

    private GLThreadManager() {

    }

    private void checkGlVersion() {
        if(!this.checked) {
            this.glVersion = 0;
            if(this.glVersion >= 131072) //0x20000
                this.multipleContextsAllowed = true;
            this.checked = true;
        }
    }

    GLThreadManager(byte unused) {
        this();
    }

    public synchronized void threadExited(GLThread glThread) {
        glThread.finished = true;
        if(this.eglOwner == glThread)
            this.eglOwner = null;
        notifyAll();
    }

    /**
     * Runs its check once; the renderer string is tested against a fixed prefix, and a match turns
     * multiple contexts off.
     */
    public synchronized void checkGlDriver(GL10 gl)
    {
        if(!this.driverChecked) {
            checkGlVersion();
            if(this.glVersion < 131072) {
                this.multipleContextsAllowed = !gl.glGetString(GL10.GL_RENDERER).startsWith("Q3Dimension MSM7500 ");
                notifyAll();
            }
            this.driverChecked = true;
        }
    }

    public synchronized boolean shouldReleaseEgl() {
        return false;
    }

    public synchronized boolean shouldYield() {
        return false;
    }

    /**
     * Not synchronized itself; runLoop calls it while holding this monitor, which notifyAll
     * requires. A false return leaves the caller waiting until the owner releases.
     */
    public boolean tryAcquireEgl(GLThread glThread) {
        if(this.eglOwner == glThread || this.eglOwner == null)
        {
            this.eglOwner = glThread;
            notifyAll();
            return true;
        }
        checkGlVersion();
        if(this.multipleContextsAllowed)
            return true;
        if(this.eglOwner != null)
            this.eglOwner.requestReleaseEgl();
        return false;
    }

    public void releaseOwner(GLThread glThread) {
        if(this.eglOwner == glThread)
            this.eglOwner = null;
        notifyAll();
    }

    static {
        TAG="GLThreadManager";
    }

    private static String TAG;
}
