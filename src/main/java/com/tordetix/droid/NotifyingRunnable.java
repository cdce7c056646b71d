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
            // Called while holding the lock, after the task finishes; notify() wakes only one
            // thread waiting on activity.lock.
            activity.lock.notify();
        }
    }

    final GameActivity activity;
    final Runnable runnable;
}
