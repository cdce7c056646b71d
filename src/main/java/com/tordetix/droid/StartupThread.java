package com.tordetix.droid;

import javax.game.app.Display;

final class StartupThread extends Thread {
    final GameActivity activity;

    StartupThread(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Display app = this.activity.createApp();
        this.activity.app = app;
        // app is stored even when null; start() runs only on a non-null value, and its exceptions are
        // printed, not rethrown.
        if (app != null) {
            try {
                app.start();
                return;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
