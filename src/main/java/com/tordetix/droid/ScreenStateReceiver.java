/*
 * Reacts to screen power broadcasts by updating the shared static GameActivity.screenOn flag,
 * pausing or resuming every MusicPlayer stream, and then passing the new screen state to the
 * activity's onScreenPowerChanged. The activity handed to the constructor receives each callback,
 * and actions other than screen off, screen on and user present are ignored.
 */
package com.tordetix.droid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tordetix.droid.audio.MusicPlayer;

/**
 * Tracks screen off, screen on and user present broadcasts,
 * pausing and resuming audio and informing the activity.
 */
final class ScreenStateReceiver extends BroadcastReceiver {

    ScreenStateReceiver(final GameActivity activity) {
        this.activity = activity;
    }

    /**
     * Updates the screen state and audio for the received
     * system broadcast.
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            GameActivity.screenOn = false;
            MusicPlayer.stoppedAll = true;
            MusicPlayer.pauseAll();
            Log.d("", "action.equals(Intent.ACTION_SCREEN_OFF)");
            
            activity.onScreenPowerChanged(GameActivity.screenOn);
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            GameActivity.screenOn = true;
            // Audio resumes on screen on only when sound is enabled; otherwise stoppedAll is left
            // as it was, so muted audio stays paused.
            if (GameActivity.soundEnabled) {
                MusicPlayer.stoppedAll = false;
                MusicPlayer.resumeAll();
            }
            Log.d("", "action.equals(Intent.ACTION_SCREEN_ON)");
            
            activity.onScreenPowerChanged(GameActivity.screenOn);
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            // User present marks the screen on but leaves audio untouched, so any resuming happens
            // only in the screen-on branch.
            GameActivity.screenOn = true;
            Log.d("", "action.equals(Intent.ACTION_USER_PRESENT)");
            
            activity.onScreenPowerChanged(GameActivity.screenOn);
        }
    }
    
    final GameActivity activity;
}
