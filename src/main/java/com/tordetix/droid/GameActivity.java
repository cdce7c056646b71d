/*
 * Hosts the game on Android. onCreate fills the static device fields and the Display statics and
 * registers the screen and call-state listeners; onPostCreate then starts the thread that creates
 * the game. The lifecycle callbacks drive the music, the current GameView and the game object in
 * step. runAndWait and enqueue let game threads run work on the UI thread through one main-looper
 * Handler. Subclasses supply the game class, assets, sound, volume, back key and push service
 * hooks.
 */
package com.tordetix.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tordetix.droid.audio.MusicPlayer;
import com.tordetix.droid.ui.UiBridge;

import java.io.File;

import javax.game.app.Display;
import javax.game.ui.GameView;
import javax.game.ui.Displayable;

/**
 * The Activity that hosts the MIDlet. onCreate publishes the device state in the statics and sets
 * the host's Activity; the MIDlet named by getGameClass is then created and started by
 * StartupThread. The lifecycle, the keys, the screen and the phone state are handed on to the
 * MIDlet, its current screen and the hooks below.
 */
public abstract class GameActivity extends Activity implements UiBridge {

    /**
     * Set in onCreate; getTelephonyId and the other static users need onCreate to have run first.
     */
    public static GameActivity instance;
    public static File dataDir;
    public static AudioManager audioManager;
    public static int maxVolume;
    public static int screenWidth;
    public static int bottomLimit;
    public static boolean screenOn = true;
    public static boolean phoneIdle = true;
    public static boolean soundEnabled = true;
    /**
     * True between onResume and onPause.
     */
    public static boolean active = false;

    /**
     * Monitor that runAndWait waits on until its task is marked done.
     */
    final Object lock = new Object();
    boolean foreground = false;
    /**
     * Stays null until it is assigned elsewhere; every lifecycle call checks it first.
     */
    public Display app;
    protected View contentView;

    private Handler handler;
    private ScreenStateReceiver screenStateReceiver;
    private CallStateListener callStateListener;
    private Displayable currentScreen;

    /** The device id, or "" when there is none. */
    public static String getTelephonyId() {
        String id = ((TelephonyManager) instance.getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        // Callers always get a non-null string, even when getDeviceId returns none.
        return id != null ? id : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        dataDir = getFilesDir();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        bottomLimit = screenWidth;
        // Bound to the main looper, so everything sent through post, enqueue or runAndWait runs on
        // the UI thread, whichever thread posts it.
        handler = new Handler(Looper.getMainLooper());
        Display.activity = this;
        Display.context = this;
        Display.bridge = this;

        screenStateReceiver = new ScreenStateReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Unregistered in onDestroy, as is the call-state listener below.
        registerReceiver(screenStateReceiver, filter);
        callStateListener = new CallStateListener(this);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        // The hardware volume keys then change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * The MIDlet is started once the subclass has finished onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has finished by now, so getGameClass can rely on anything that
        // onCreate set up.
        new StartupThread(this).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        foreground = true;
        // Music resumes only if it was not paused or stopped for the whole game; onPause pauses it
        // in every case.
        if (!MusicPlayer.pausedAll && !MusicPlayer.stoppedAll) {
            MusicPlayer.resumeAll();
        }
        if (currentScreen instanceof GameView) {
            ((GameView) currentScreen).resume();
        }
        if (app != null) {
            // startApp runs on every resume, not only on the first.
            app.startApp();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        foreground = false;
        MusicPlayer.pauseAll();
        if (currentScreen instanceof GameView) {
            ((GameView) currentScreen).pause();
        }
        if (app != null) {
            app.pauseApp();
        }
    }

    @Override
    protected void onDestroy() {
        if (app != null) {
            app.destroyApp();
        }
        unregisterReceiver(screenStateReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener,
                PhoneStateListener.LISTEN_NONE);
        MusicPlayer.stopAll();
        super.onDestroy();
    }

    /**
     * Back goes to onBackKey. The volume keys tell the hooks, and the system still moves the
     * volume.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackKey();
            // Returning true consumes Back, so the system does not finish the activity; onBackKey
            // decides what happens.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            increaseVolume();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            decreaseVolume();
        }
        // The return values of increaseVolume and decreaseVolume are ignored. The super call lets
        // the system act on the key.
        return super.onKeyDown(keyCode, event);
    }

    /** Creates the MIDlet; null if it cannot be created. */
    Display createApp() {
        try {
            // newInstance needs an accessible no-argument constructor. Any failure is printed and
            // gives null.
            return (Display) getGameClass().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A call is ringing: the MIDlet pauses. */
    void pauseForCall() {
        if (app != null) {
            app.pauseApp();
        }
    }

    /**
     * Runs the task on the UI thread and waits for it; on the UI thread it runs at once.
     */
    public final void runAndWait(Runnable task) {
        // On the UI thread, posting and then waiting would never end, because the task could only
        // run after this method returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        NotifyingRunnable notifying = new NotifyingRunnable(this, task);
        synchronized (lock) {
            handler.post(notifying);
            // done is checked again after each wake-up, so only the task's completion ends the
            // wait.
            while (!notifying.done) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, but the posted task still runs later.
                    return;
                }
            }
        }
    }

    /** Runs the task later on the UI thread. */
    public final void enqueue(Runnable task) {
        handler.post(task);
    }

    public final void setCurrentScreen(Displayable screen) {
        currentScreen = screen;
    }

    public final void quit() {
        finish();
    }

    public final void showMenu() {
        // showMenu and hideMenu do nothing except start and stop the push service.
        startPushService();
    }

    public final void hideMenu() {
        stopPushService();
    }

    @Override
    public final void post(Runnable action) {
        handler.post(action);
    }

    @Override
    public final void removeCallback(Runnable action) {
        handler.removeCallbacks(action);
    }

    @Override
    public final Handler getHandler() {
        return handler;
    }

    /** Looks up a resource id written "type.name"; 0 when there is none. */
    @Override
    public final int findId(String name) {
        int dot = name.indexOf('.');
        // Example: "drawable.icon" looks up the name icon of type drawable. A name without a dot
        // makes substring(0, -1) throw StringIndexOutOfBoundsException.
        return getResources().getIdentifier(name.substring(dot + 1), name.substring(0, dot), getPackageName());
    }

    @Override
    public final void styleTextView(TextView view) {
        view.setTextColor(Color.WHITE);
    }

    /**
     * Must name a Display subclass that createApp can instantiate.
     */
    protected abstract Class getGameClass();

    public abstract byte[] readAssetBytes(String name);

    protected abstract void onScreenPowerChanged(boolean on);

    protected abstract boolean increaseVolume();

    protected abstract boolean decreaseVolume();

    /**
     * Called for every Back press from onKeyDown, which always consumes the key.
     */
    public abstract void onBackKey();

    protected abstract boolean showExitDialog();

    public abstract int playSound(String name);

    public abstract void loadSound(String name);

    public abstract int getSafeAreaX();

    public abstract int getSafeAreaY();

    public abstract void resetState();

    public abstract void startPushService();

    public abstract void stopPushService();
}
