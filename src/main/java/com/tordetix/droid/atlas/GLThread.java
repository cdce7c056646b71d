/*
 * Runs one GL render loop on its own thread. UI-thread callers set flags under the shared
 * GLView.threadManager monitor, call notifyAll, and most then wait for an acknowledgement. runLoop
 * waits on the same monitor and reacts to those flags. It leaves the lock only to run a queued
 * event, or to create the surface and draw a frame. EglHelper and the view's surface and context
 * factories start and tear down EGL. Ownership of EGL is negotiated with the thread manager
 * through tryAcquireEgl and releaseOwner.
 */
package com.tordetix.droid.atlas;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

/**
 * One render thread per GLView. Every field shared with UI-thread callers is read and written only
 * while holding the GLView.threadManager monitor, and every wait and notifyAll uses that same
 * monitor.
 */
final class GLThread extends Thread {

    private Renderer renderer;
    final GLView        view;
    /**
     * Runnables handed to the render thread; runLoop removes the oldest one per locked pass and
     * runs it before any frame work.
     */
    private ArrayList eventQueue = new ArrayList();
    private boolean         shouldExit;
    /**
     * Set by GLThreadManager.threadExited once run ends. Every blocking method below also stops
     * waiting when it is true, so callers cannot wait forever on a thread that has exited.
     */
    boolean         finished;
    /**
     * pauseRequested is what onPause and onResume ask for; paused is the render thread's
     * acknowledgement, copied from it inside runLoop, and is what those callers wait on.
     */
    private boolean         pauseRequested;
    private boolean         paused;
    /**
     * hasSurface mirrors the window surface reported by the surface callbacks; waitingForSurface
     * is the render thread's acknowledgement that it has seen the surface go away.
     */
    private boolean         hasSurface;
    private boolean         waitingForSurface;
    /**
     * True while EglHelper.start has succeeded and this thread owns EGL in the thread manager;
     * finishEgl clears it.
     */
    private boolean         eglInitialized;
    /**
     * True from the pass that decides to create the EGL surface until destroySurface; the surface
     * itself is made just after, outside the lock.
     */
    private boolean         surfaceCreated;
    /**
     * Set through requestReleaseEgl when the thread manager wants this thread to give up EGL;
     * consumed on the next locked pass.
     */
    private boolean         releaseEglRequested;
    /**
     * Set after the first frame drawn following a size change; setSize and onResume clear it and
     * then wait for it.
     */
    private boolean         renderComplete;

    private EglHelper eglHelper;

    /**
     * Zero until setSize; readyToRender refuses to draw while either side is not positive.
     */
    private int             width           =   0;
    private int             height          =   0;
    /**
     * Starts true so that a first frame is requested even in RENDERMODE_WHEN_DIRTY.
     */
    private boolean         shouldRender    =   true;
    /**
     * With RENDERMODE_CONTINUOUSLY, readyToRender ignores shouldRender, so frames are drawn
     * continuously. With RENDERMODE_WHEN_DIRTY, frames are drawn only after requestRender or
     * setSize sets shouldRender.
     */
    private int             renderMode      =   GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    GLThread(GLView view, Renderer renderer) {
        this.view = view;
        this.renderer = renderer;
    }

    /**
     * Callers hold the manager monitor. surfaceCreated is cleared first, so a second call does
     * nothing. Nothing is made current before the surface is destroyed through the view's surface
     * factory.
     */
    private void destroySurface() {
        if (this.surfaceCreated) {
            this.surfaceCreated = false;
            EglHelper helper = this.eglHelper;
            // A null or EGL_NO_SURFACE handle means creation produced no surface, so there is
            // nothing to unbind or destroy.
            if ((helper.eglSurface != null) && (helper.eglSurface != EGL10.EGL_NO_SURFACE)) {
                helper.egl.eglMakeCurrent(helper.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                helper.view.surfaceFactory.destroySurface(helper.egl, helper.eglDisplay, helper.eglSurface);
                helper.eglSurface = null;
            }
        }
    }

    /**
     * Only if EGL was started, destroys the context, terminates the display and gives up ownership
     * in the thread manager. Callers run destroySurface first, because destroying the surface uses
     * eglDisplay, which this sets to null.
     */
    private void finishEgl() {
        if (this.eglInitialized) {
            EglHelper helper = this.eglHelper;
            if (helper.eglContext != null) {
                helper.view.contextFactory.destroyContext(helper.egl, helper.eglDisplay, helper.eglContext);
                helper.eglContext = null;
            }
            if (helper.eglDisplay != null) {
                helper.egl.eglTerminate(helper.eglDisplay);
                helper.eglDisplay = null;
            }
            this.eglInitialized = false;
            // releaseOwner calls notifyAll, so it relies on the caller holding the manager
            // monitor, as every caller in runLoop does.
            GLView.threadManager.releaseOwner(this);
        }
    }

    /**
     * Alternates a locked phase that decides what to do with an unlocked phase that does it.
     * Locals such as createEglSurface, createEglContext and sizeChanged carry those decisions
     * across; only this thread touches them, so they need no lock.
     */
    private void runLoop() throws InterruptedException {
        this.eglHelper = new EglHelper(this.view);
        this.eglInitialized = false;
        this.surfaceCreated = false;
        boolean createEglContext = false;
        boolean createEglSurface = false;
        GL10 gl = null;
        boolean sizeChanged = false;
        int viewWidth = 0;
        int viewHeight = 0;
        boolean wantRenderNotification = false;
        boolean doRenderNotification = false;
        boolean shouldReleaseEglContext = false;
        boolean lostEglContext = false;
        Runnable event = null;
        try {
            while (true) {
                synchronized (GLView.threadManager) {
                    // Each pass checks, in order: exit, queued events, pause, EGL release, surface
                    // loss and return, pending render notification, then rendering. Anything not
                    // ready ends in wait, and any notifyAll restarts the pass.
                    while (true) {
                        if (this.shouldExit) {
                            return;
                        }
                        if (!this.eventQueue.isEmpty()) {
                            // An event breaks out before the pause and surface checks, so queued
                            // events still run while nothing can be drawn.
                            event = (Runnable) this.eventQueue.remove(0);
                            break;
                        }
                        if (this.paused != this.pauseRequested) {
                            // Copying the request here and notifying is the acknowledgement that
                            // onPause and onResume wait for.
                            this.paused = this.pauseRequested;
                            GLView.threadManager.notifyAll();
                        }
                        if (this.releaseEglRequested) {
                            destroySurface();
                            finishEgl();
                            this.releaseEglRequested = false;
                            // lostEglContext makes the next ready pass skip one acquisition
                            // attempt, so the thread that asked for the release can take EGL
                            // first.
                            lostEglContext = true;
                        }
                        // Set when the previous frame's swap failed; tearing everything down lets
                        // a later ready pass start EGL and the surface from scratch.
                        if (shouldReleaseEglContext) {
                            destroySurface();
                            finishEgl();
                            shouldReleaseEglContext = false;
                        }

                        // Runs in the same locked pass that set paused, so once onPause sees
                        // paused the EGL surface is already gone. The context and display are kept
                        // here.
                        if (this.surfaceCreated && (this.paused)) {
                            destroySurface();
                            GLView.threadManager.shouldReleaseEgl();
                            GLView.threadManager.shouldYield();
                        }
                        // Acknowledges onSurfaceDestroyed by setting waitingForSurface. The EGL
                        // surface does not outlive the window surface.
                        if ((!this.hasSurface) && (!this.waitingForSurface)) {
                            if (this.surfaceCreated) {
                                destroySurface();
                            }
                            this.waitingForSurface = true;
                            GLView.threadManager.notifyAll();
                        }
                        // The window surface is back; clearing the flag and notifying lets
                        // onSurfaceCreated return.
                        if ((this.hasSurface) && (this.waitingForSurface)) {
                            this.waitingForSurface = false;
                            GLView.threadManager.notifyAll();
                        }
                        // Set at the end of the previous frame. renderComplete is published here,
                        // under the lock that setSize and onResume wait on.
                        if (doRenderNotification) {
                            wantRenderNotification = false;
                            doRenderNotification = false;
                            this.renderComplete = true;
                            GLView.threadManager.notifyAll();
                        }
                        if (readyToRender()) {
                            if (!this.eglInitialized) {
                                // After a forced release, skip one acquisition and fall through to
                                // wait; the next pass tries again.
                                if (lostEglContext) {
                                    lostEglContext = false;
                                } else if (GLView.threadManager.tryAcquireEgl(this)) {
                                    try {
                                        this.eglHelper.start();
                                    } catch (RuntimeException e) {
                                        // Ownership is handed back before the exception leaves, so
                                        // the manager does not keep as owner a thread whose EGL
                                        // never started.
                                        GLView.threadManager.releaseOwner(this);
                                        throw e;
                                    }
                                    this.eglInitialized = true;
                                    createEglContext = true;
                                    GLView.threadManager.notifyAll();
                                }
                            }
                            // A new surface always sets sizeChanged, so the renderer gets
                            // onSurfaceChanged before its first frame on that surface.
                            if ((this.eglInitialized) && (!this.surfaceCreated)) {
                                this.surfaceCreated = true;
                                createEglSurface = true;
                                sizeChanged = true;
                            }
                            if (this.surfaceCreated) {
                                // The size is copied under the lock, so the unlocked phase uses a
                                // width and height from the same setSize call.
                                // wantRenderNotification makes this frame report renderComplete.
                                if (this.view.sizeChanged) {
                                    sizeChanged = true;
                                    viewWidth = this.width;
                                    viewHeight = this.height;
                                    wantRenderNotification = true;
                                    this.view.sizeChanged = false;
                                } else {
                                    // In RENDERMODE_WHEN_DIRTY, one request yields exactly one frame.
                                    this.shouldRender = false;
                                }
                                GLView.threadManager.notifyAll();
                                // Leaves the lock to create the surface and draw.
                                break;
                            }
                        }
                        // Releases the monitor until a caller or the manager calls notifyAll; an
                        // interrupt here ends the thread through run.
                        GLView.threadManager.wait();
                    }
                }
                if (event != null) {
                    // Runs outside the monitor, so UI-thread callers are not blocked while the
                    // event executes.
                    event.run();
                    event = null;
                } else {
                    if (createEglSurface) {
                        // A null GL ends the loop; the finally block then destroys the surface and
                        // finishes EGL.
                        gl = (GL10) this.eglHelper.createSurface(this.view.getHolder());
                        if (gl == null) {
                            return;
                        }
                        // Lets the manager inspect the driver, which it does only once per
                        // manager.
                        GLView.threadManager.checkGlDriver(gl);
                        createEglSurface = false;
                    }

                    if (createEglContext) {
                        // Renderer callbacks keep the order created, changed, draw, because these
                        // three blocks run in that sequence after any new context or surface.
                        this.renderer.onSurfaceCreated(gl, this.eglHelper.eglConfig);
                        createEglContext = false;
                    }
                    if (sizeChanged) {
                        renderer.onSurfaceChanged(gl, viewWidth, viewHeight);
                        sizeChanged = false;
                    }
                    renderer.onDrawFrame(gl);
                    // A failed swap is handled on the next locked pass, which releases the surface
                    // and EGL.
                    if (!eglHelper.swap()) {
                        shouldReleaseEglContext = true;
                    }
                    // The notification is published on the next locked pass, after this frame has
                    // been swapped.
                    if (wantRenderNotification)
                        doRenderNotification = true;
                }
            }
        } finally {
            // release the surface and the EGL context on every way out of the loop
            synchronized (GLView.threadManager) {
                // Holds the monitor because finishEgl calls releaseOwner, which calls notifyAll.
                destroySurface();
                finishEgl();
            }
        }
    }

    /**
     * Example: not paused, surface present, 480 by 800 in RENDERMODE_CONTINUOUSLY gives true
     * whatever shouldRender is. With RENDERMODE_WHEN_DIRTY and shouldRender false it gives false,
     * and a width or height of 0 gives false in either mode.
     */
    private boolean readyToRender() {
        return (!this.paused) && (this.hasSurface) && (this.width > 0) && (this.height > 0) && ((this.shouldRender) || (this.renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY));
    }

    /**
     * Only switches to RENDERMODE_WHEN_DIRTY; notifying makes runLoop re-check readyToRender with
     * the new mode.
     */
    public final void setRenderModeWhenDirty() {
        synchronized (GLView.threadManager) {
            this.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY;
            GLView.threadManager.notifyAll();
        }
    }

    /**
     * Blocks the caller until the render thread has drawn a frame at the new size, unless the
     * thread has finished or paused, or a frame cannot be drawn yet.
     */
    public final void setSize(int width, int height) {
        synchronized (GLView.threadManager) {
            this.width = width;
            this.height = height;
            this.view.sizeChanged = true;
            this.shouldRender = true;
            this.renderComplete = false;
            GLView.threadManager.notifyAll();
            while ((!this.finished) && (!this.paused) && (!this.renderComplete) && (this.view.renderThread != null)) {
                GLThread thread = this.view.renderThread;
                // Without EGL, a surface or readiness, no frame follows soon and renderComplete
                // would stay false, so the caller returns at once instead of waiting.
                if (!(thread.eglInitialized && thread.surfaceCreated && thread.readyToRender())) {
                    break;
                }
                try {
                    GLView.threadManager.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt status rather than leaving the method; the loop
                    // condition alone decides when waiting stops.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public final void requestRender() {
        synchronized (GLView.threadManager) {
            // Does not wait; the frame is drawn on a later pass of runLoop.
            this.shouldRender = true;
            GLView.threadManager.notifyAll();
        }
    }

    /**
     * Blocks until the render thread has cleared waitingForSurface.
     */
    public final void onSurfaceCreated() {
        synchronized (GLView.threadManager) {
            this.hasSurface = true;
            GLView.threadManager.notifyAll();
            while ((this.waitingForSurface) && (!this.finished)) {
                try {
                    GLView.threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Blocks until the render thread has acknowledged by setting waitingForSurface.
     */
    public final void onSurfaceDestroyed() {
        synchronized (GLView.threadManager) {
            // runLoop destroys its EGL surface before setting waitingForSurface. A return while
            // the thread is alive therefore means EGL no longer uses the window surface.
            this.hasSurface = false;
            GLView.threadManager.notifyAll();
            while ((!this.waitingForSurface) && (!this.finished)) {
                try {
                    GLView.threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public final void onPause() {
        synchronized (GLView.threadManager) {
            // Returns once runLoop has copied the request into paused, or the thread has finished.
            this.pauseRequested = true;
            GLView.threadManager.notifyAll();
            while ((!this.finished) && (!this.paused)) {
                try {
                    GLView.threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public final void onResume() {
        synchronized (GLView.threadManager) {
            // Also sets shouldRender, so a frame follows the resume in RENDERMODE_WHEN_DIRTY. The
            // wait ends once the render thread has cleared paused.
            this.pauseRequested = false;
            this.shouldRender = true;
            this.renderComplete = false;
            GLView.threadManager.notifyAll();
            while ((!this.finished) && (this.paused) && (!this.renderComplete)) {
                try {
                    GLView.threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public final void requestExitAndWait() {
        synchronized (GLView.threadManager) {
            // runLoop returns on its next pass and its finally tears down EGL. run then calls
            // threadExited, which sets finished and ends this wait.
            this.shouldExit = true;
            GLView.threadManager.notifyAll();
            while (!this.finished) {
                try {
                    GLView.threadManager.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    // callers must hold the lock of the thread manager
    public final void requestReleaseEgl() {
        // Consumed by runLoop's next locked pass, which destroys the surface and finishes EGL.
        this.releaseEglRequested = true;
        GLView.threadManager.notifyAll();
    }

    @Override
    public final void run() {
        // The thread id keeps names distinct when several render threads exist.
        setName("GLThread " + getId());
        try
        {
            runLoop();
        } catch (InterruptedException e) {
        } finally {
            // Runs on every exit, so finished is set and blocked callers wake even after an
            // exception; an interrupt during wait ends the loop quietly.
            GLView.threadManager.threadExited(this);
        }
    }
}
