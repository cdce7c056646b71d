package com.tordetix.droid;

import javax.game.app.Display;

final class StartupThread extends Thread {
    final GameActivity activity;

    StartupThread(GameActivity paramGameActivity) {
        this.activity = paramGameActivity;
    }

    @Override
    public final void run() {
        Display localDisplay = this.activity.createApp();
        this.activity.app = localDisplay;
        // app is stored even when null; start() runs only on a non-null value, and its exceptions are
        // printed, not rethrown.
        if (localDisplay != null) {
            try {
                localDisplay.start();
                return;
            }
            catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }
}
