/*
 * Binds the game engine to Android. It plays short sounds through one static SoundPool keyed by
 * name, forwards screen-power and volume changes to script entries, shows an exit alert on Back,
 * opens pages in WebActivity and starts or stops a push service. A sound goes from loadSound to
 * extractToFile, which writes the asset bytes from readAssetBytes into the data directory, and
 * then to SoundPool.load. The returned id is kept in soundIds for playSound and unloadSound.
 * onCreate has to run first, because it creates the pool and reads the device id that
 * startPushService sends.
 */
package com.tordetix.droid.activity.galvafen;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.activity.WebActivity;
import com.tordetix.droid.atlas.ClipCanvas;
import com.tordetix.droid.atlas.TextureCache;
import com.tordetix.cache2.GameConfig;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ResourceCache;
import com.tordetix.script.ScriptInterpreter2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import galvafen.midlet.XYMIDlet;

import javax.game.app.Display;
import javax.game.ui.Alert;
import javax.game.ui.AlertType;
import javax.game.ui.MenuItem;
import javax.game.ui.ScreenManager;

public class MacaqueActivity
        extends GameActivity {
    /**
     * Set in onCreate from the SIM's line number, and may be null.
     */
    public static String phoneNumber;
    private static SoundPool soundPool;
    /**
     * Maps each sound name to the Integer id returned by soundPool. The map is static and public,
     * so every instance shares it.
     */
    public static HashMap soundIds = new HashMap();
    private String deviceId;

    public static boolean unloadSound(String name) {
        if (soundIds.containsKey(name)) {
            // The id is read back through String.valueOf and parseInt, so an Integer or a decimal
            // string both work. A name never loaded gives false.
            int soundId = Integer.parseInt(String.valueOf(soundIds.get(name)));
            return soundPool.unload(soundId);
        }
        return false;
    }

    /** Writes the asset into the data directory once; returns null if it cannot be written. */
    private static File extractToFile(String name) {
        File file = new File(GameActivity.dataDir, name);
        // An existing file is reused as it is, so each asset is written only once.
        if (!file.exists()) {
            FileOutputStream fileOutputStream = null;
            BufferedOutputStream out = null;
            try {
                file.createNewFile();
                fileOutputStream = Display.context.openFileOutput(name, Context.MODE_PRIVATE);
                out = new BufferedOutputStream(fileOutputStream);
                byte[] data = GameActivity.instance.readAssetBytes(name);
                // Returns null with no bytes and deletes the empty file, so a later call tries the
                // asset again; the finally block still closes both streams.
                if (data == null) {
                    file.delete();
                    return null;
                }
                out.write(data, 0, data.length);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
                return null;
            } finally {
                try {
                    if (out != null)
                        out.close();
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    private boolean isServiceRunning(String className) {
        // Integer.MAX_VALUE removes the limit on how many running services are listed, and each
        // one's class name is matched exactly.
        Iterator services = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE).iterator();
        while (services.hasNext())
            if (className.equals(((ActivityManager.RunningServiceInfo) services.next()).service.getClassName()))
                return true;
        return false;
    }

    public static HashMap getSoundIds() {
        // Returns the live map itself, so a caller's changes affect playSound and loadSound.
        return soundIds;
    }

    public static void initData() {
        // Initialises TextureCache with the shared activity instance.
        TextureCache.init(GameActivity.instance);
    }

    /** Notifies the running scripts; the state is the one argument, 1 on and 0 off. */
    @Override
    protected final void onScreenPowerChanged(boolean on) {
        if ((GameController.instance != null) && (GameController.instance.getRootScreen() != null) && (GameController.instance.getRootScreen().listener != null) && (GameController.instance.getRootScreen().listener.engine != null)) {
            // Each engine is locked while it is called, so the export cannot overlap other code
            // that synchronizes on the same engine.
            synchronized (GameController.instance.getRootScreen().listener.engine) {
                GameController.instance.getRootScreen().listener.engine.callExport("ScreenPowerChanged", new int[]{on ? 1 : 0});
            }
        }
        // The same notice also goes to the game_init and ui_update script entries whenever they
        // are in the cache. Both are looked up again on every call.
        MovieInstance movie = ResourceCache.findEntry("game_init");
        if (movie != null) {
            synchronized (movie.engine) {
                movie.engine.callExport("ScreenPowerChanged", new int[]{on ? 1 : 0});
            }
        }
        movie = ResourceCache.findEntry("ui_update");
        if (movie != null) {
            synchronized (movie.engine) {
                movie.engine.callExport("ScreenPowerChanged", new int[]{on ? 1 : 0});
            }
        }
    }

    @Override
    public final int playSound(String name) {
        // -1 means the name was never loaded, while SoundPool.play itself returns 0 when it fails.
        int streamId = -1;
        if ((soundIds != null) && (soundIds.containsKey(name))) {
            int soundId = Integer.parseInt(String.valueOf(soundIds.get(name)));
            // The sound plays once (loop 0) at full left and right volume, with priority 0 and
            // normal rate.
            streamId = soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
        return streamId;
    }

    @Override
    protected final boolean decreaseVolume() {
        int newVolume = 0;
        // Only the script is told; the volume itself is not set here.
        int volume = GameActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: volume 0 gives -1, so newVolume stays 0 and the script gets 0. With maxVolume
        // 15, volume 5 gives 4*100/15 = 26.
        int lowered = volume - 1;
        if (lowered >= 0)
            newVolume = lowered;
        Object[] args = new Object[1];
        args[0] = new Integer(newVolume * 100 / GameActivity.maxVolume);
        // lib_global is preferred and android_CoverView is the fallback. With neither, nothing is
        // notified, yet true is still returned.
        MovieInstance volumeListener = ResourceCache.findEntry("lib_global");
        if (volumeListener == null)
            volumeListener = ResourceCache.findEntry("android_CoverView");
        if (volumeListener != null)
            volumeListener.callScript("setCurVolume", args);
        return true;
    }

    @Override
    public final void loadSound(String name) {
        // A name already present is never loaded again, and one without a file is not loaded.
        // SoundPool.load is asynchronous, so an immediate play may be silent.
        if (!soundIds.containsKey(name)) {
            File file = extractToFile(name);
            if (file == null)
                return;
            int soundId = soundPool.load(file.getPath(), 1);
            soundIds.put(name, Integer.valueOf(soundId));
        }
    }

    @Override
    protected final boolean increaseVolume() {
        int volume = GameActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int newVolume = volume + 1;
        // Example with maxVolume 15: volume 15 gives 16, capped to 15, so 100 is sent. Volume 5
        // gives 6*100/15 = 40.
        if (newVolume >= GameActivity.maxVolume)
            newVolume = GameActivity.maxVolume;
        int percent = newVolume * 100 / GameActivity.maxVolume;
        Object[] args = new Object[1];
        args[0] = new Integer(percent);
        MovieInstance volumeListener = ResourceCache.findEntry("lib_global");
        if (volumeListener == null)
            volumeListener = ResourceCache.findEntry("android_CoverView");
        if (volumeListener != null)
            volumeListener.callScript("setCurVolume", args);
        return true;
    }

    @Override
    protected final boolean showExitDialog() {
        // false tells the caller that no alert was shown, because there is no app or current
        // screen yet.
        if ((this.app == null) || (this.app.getCurrentScreen() == null))
            return false;
        Alert alert = new Alert("提示", "确定要退出游戏吗？", AlertType.ALARM);
        // Only this label closes the activity, through ExitDialogListener's text comparison.
        alert.addCommand(new MenuItem("确认", 6, 0));
        alert.addCommand(new MenuItem("取消", 2, 0));
        alert.setListener(new ExitDialogListener(this));
        ScreenManager.getInstance(this.app).showScreen(alert);
        return true;
    }

    @Override
    public final byte[] readAssetBytes(String name) {
        // extractToFile calls this through GameActivity.instance and treats a null result as a
        // missing asset.
        return GameThread.assetLoader.load(name);
    }

    @Override
    public final void onBackKey() {
        // The boolean result is dropped, so with no current screen Back does nothing here.
        showExitDialog();
    }

    public final void openUrl(String url) {
        System.out.println("充值url:" + url);
        Intent intent = new Intent(this, WebActivity.class);
        // The extra key must match the one WebActivity reads.
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    protected final Class getGameClass() {
        // Names XYMIDlet as the game class handed back to GameActivity.
        return XYMIDlet.class;
    }

    @Override
    public final int getSafeAreaX() {
        // Only positive values count; no player, zero or negative give 0.
        if ((GameController.instance != null) && (GameController.instance.getPlayer() != null) && (GameController.instance.getPlayer().getSafeX() > 0))
            return GameController.instance.getPlayer().getSafeX();
        return 0;
    }

    @Override
    public final int getSafeAreaY() {
        // Mirrors getSafeAreaX for the vertical inset.
        if ((GameController.instance != null) && (GameController.instance.getPlayer() != null) && (GameController.instance.getPlayer().getSafeY() > 0))
            return GameController.instance.getPlayer().getSafeY();
        return 0;
    }

    @Override
    public final void resetState() {
        // Delegates to GameThread.requestReset with argument 0.
        GameThread.requestReset(0);
    }

    @Override
    public final void startPushService() {
        // Starts the service only when no service of that class is running. The channel id and the
        // device id read in onCreate go along as extras, and the device id may be null.
        if (!isServiceRunning("com.brarivia.APNService")) {
            Intent intent = new Intent("com.brarivia.APNService.START");
            // A service intent must name its package since Android 5.0, or startService throws.
            intent.setPackage(getPackageName());
            intent.putExtra("ch", GameConfig.getChannelId());
            intent.putExtra("devId", this.deviceId);
            startService(intent);
        }
    }

    @Override
    public final void stopPushService() {
        // Sends the stop intent only while the service is running.
        if (isServiceRunning("com.brarivia.APNService"))
            stopService(new Intent("com.brarivia.APNService.STOP").setPackage(getPackageName()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipCanvas.inclusiveRight = false;
        // Inflates the layout by its resource id and keeps the view in contentView.
        this.contentView = getLayoutInflater().inflate(2130903049, null, false);
        setContentView(this.contentView);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getLine1Number may return null or an empty string when the SIM does not expose a number.
        phoneNumber = telephonyManager.getLine1Number();
        if (telephonyManager != null) {
            this.deviceId = telephonyManager.getDeviceId();
            // The literal "null" is filtered as well as a null reference, so the script variable
            // is set only for a real id.
            if ((this.deviceId != null) && (!this.deviceId.equals("null")))
                ScriptInterpreter2.putObject("varDeviceId", this.deviceId);
        }
        // Up to 12 simultaneous streams; 5 is the source quality argument.
        // Sounds can only load after onCreate. The pool outlives the Activity, like the ids in
        // soundIds that belong to it.
        if (soundPool == null)
            soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 5);
    }
}
