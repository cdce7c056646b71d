package com.tordetix.droid;

/**
 * Runs the wrapped task while holding the activity's lock, then
 * wakes a thread waiting on that lock.
 */
final class NotifyingRunnable implements Runnable {
    NotifyingRunnable(final GameActivity activity,
            final Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }
    
    @Override
    public final void run() {
        synchronized (activity.lock) {
            runnable.run();
            // Called while holding the lock, after the task finishes. Several threads may wait on
            // activity.lock, so all are woken and each checks its own done flag.
            done = true;
            activity.lock.notifyAll();
        }
    }

    final GameActivity activity;
    final Runnable runnable;
    boolean done = false;
}
