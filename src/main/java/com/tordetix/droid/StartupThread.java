package com.tordetix.droid;

import javax.a.c.a;

final class StartupThread extends Thread {
    final GameActivity activity;

    StartupThread(GameActivity paramGameActivity) {
        this.activity = paramGameActivity;
    }

    @Override
    public final void run() {
        a localDisplay = GameActivity.access$300(this.activity);
        this.activity.app = localDisplay;
        // app is stored even when null; q() runs only on a non-null value, and its exceptions are
        // printed, not rethrown.
        if (localDisplay != null) {
            try {
                localDisplay.q();
                return;
            }
            catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }
}
