package com.tordetix.droid;

import android.telephony.PhoneStateListener;
import android.util.Log;

import com.tordetix.droid.audio.MusicPlayer;

final class CallStateListener extends PhoneStateListener {
    final GameActivity activity;

    CallStateListener(GameActivity paramGameActivity) {
        this.activity = paramGameActivity;
    }

    @Override
    public final void onCallStateChanged(int paramInt, String paramString) {
        super.onCallStateChanged(paramInt, paramString);
        switch (paramInt) {
            default:
                return;
            // Idle clears the global pause flag, but music resumes only while the activity is in
            // the foreground.
            case 0:
                Log.e("Telephony", "CALL_STATE_IDLE");
                GameActivity.phoneIdle = true;
                MusicPlayer.pausedAll = false;
                if (this.activity.foreground)
                    MusicPlayer.resumeAll();
                return;
            // Ringing pauses all music and marks the phone busy. Off-hook changes nothing, so
            // music stays paused until the idle state.
            case 1:
                Log.e("Telephony", "CALL_STATE_RINGING");
                this.activity.pauseForCall();
                MusicPlayer.pausedAll = true;
                MusicPlayer.pauseAll();
                GameActivity.phoneIdle = false;
                return;
            case 2:
                Log.e("Telephony", "CALL_STATE_OFFHOOK");
                return;
        }
    }
}
