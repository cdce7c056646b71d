/*
 * Pauses the game and every music track when a call rings and clears that pause when the phone
 * goes idle. It shares two static flags with other code: GameActivity.phoneIdle and
 * MusicPlayer.pausedAll.
 */
package com.tordetix.droid;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tordetix.droid.audio.MusicPlayer;

final class CallStateListener extends PhoneStateListener {
    final GameActivity activity;

    CallStateListener(GameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        switch (state) {
            default:
                return;
            case TelephonyManager.CALL_STATE_IDLE:
                Log.e("Telephony", "CALL_STATE_IDLE");
                GameActivity.phoneIdle = true;
                MusicPlayer.pausedAll = false;
                // Music restarts only while the activity is in the foreground. Otherwise only the
                // pause flags are cleared.
                if (this.activity.foreground)
                    MusicPlayer.resumeAll();
                return;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.e("Telephony", "CALL_STATE_RINGING");
                this.activity.pauseForCall();
                MusicPlayer.pausedAll = true;
                MusicPlayer.pauseAll();
                GameActivity.phoneIdle = false;
                return;
            // Nothing changes here, so a pause from ringing lasts until idle. An outgoing call
            // reaches off-hook without ringing and is never paused.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.e("Telephony", "CALL_STATE_OFFHOOK");
                return;
        }
    }
}
