package com.tordetix.droid.activity.galvafen;

import android.app.ActivityManager;
import android.content.Intent;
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

/**
 * Keeps sound effects in one static SoundPool keyed by asset name, and forwards volume, screen
 * power and exit events to scripts.
 */
public class MacaqueActivity
        extends GameActivity {
    public static String phoneNumber;
    private static SoundPool soundPool;
    public static HashMap soundIds = new HashMap();
    private String deviceId;

    /**
     * Returns false for a name never loaded. The entry stays in soundIds after unloading.
     */
    public static boolean unloadSound(String paramString) {
        if (soundIds.containsKey(paramString)) {
            // Values are the Integer ids stored by loadSound; the String round trip reads them
            // back as int.
            int k = Integer.parseInt(String.valueOf(soundIds.get(paramString)));
            boolean bool = soundPool.unload(k);
            return Boolean.valueOf(bool).booleanValue();
        }
        return false;
    }

    /** Writes the asset into the data directory once; returns null if it cannot be written. */
    private static File extractToFile(String paramString) {
        // An existing file is reused as is, so its content is not rewritten from the asset.
        File localFile = new File(GameActivity.dataDir, paramString);
        if (!localFile.exists()) {
            FileOutputStream localFileOutputStream = null;
            BufferedOutputStream localBufferedOutputStream = null;
            try {
                localFile.createNewFile();
                // openFileOutput takes a plain file name; one with a path separator throws
                // IllegalArgumentException, caught below as null.
                localFileOutputStream = Display.context.openFileOutput(paramString, 0);
                localBufferedOutputStream = new BufferedOutputStream(localFileOutputStream);
                byte[] arrayOfByte = GameActivity.instance.readAssetBytes(paramString);
                // Returns null with no bytes and deletes the empty file, so a later call tries the
                // asset again; the finally block still closes both streams.
                if (arrayOfByte == null) {
                    localFile.delete();
                    return null;
                }
                localBufferedOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
                localBufferedOutputStream.flush();
            } catch (Exception localException1) {
                localException1.printStackTrace();
                localFile.delete();
                return null;
            } finally {
                try {
                    if (localBufferedOutputStream != null)
                        localBufferedOutputStream.close();
                    if (localFileOutputStream != null)
                        localFileOutputStream.close();
                } catch (Exception localException2) {
                    localException2.printStackTrace();
                }
            }
        }
        return localFile;
    }

    private boolean isServiceRunning(String paramString) {
        // Integer.MAX_VALUE asks for every running service. Only class names are compared.
        Iterator localIterator = ((ActivityManager) getSystemService("activity")).getRunningServices(2147483647).iterator();
        while (localIterator.hasNext())
            if (paramString.equals(((ActivityManager.RunningServiceInfo) localIterator.next()).service.getClassName()))
                return true;
        return false;
    }

    public static HashMap getSoundIds() {
        return soundIds;
    }

    public static void initData() {
        TextureCache.init(GameActivity.instance);
    }

    /** Notifies the running scripts; the state is the one argument, 1 on and 0 off. */
    @Override
    protected final void onScreenPowerChanged(boolean paramBoolean) {
        int k = 1;
        // Each link is checked for null, so no root screen, movie or engine simply skips the
        // notice.
        if ((GameController.instance != null) && (GameController.instance.getRootScreen() != null) && (GameController.instance.getRootScreen().listener != null) && (GameController.instance.getRootScreen().listener.engine != null)) {
            // Each engine is locked while it runs the export; root screen, game_init and ui_update
            // are all notified when present.
            synchronized (GameController.instance.getRootScreen().listener.engine) {
                GameController.instance.getRootScreen().listener.engine.callExport("ScreenPowerChanged", new int[]{paramBoolean ? 1 : 0});
            }
        }
        MovieInstance localObject2 = ResourceCache.findEntry("game_init");
        if (localObject2 != null) {
            synchronized (localObject2.engine) {
                localObject2.engine.callExport("ScreenPowerChanged", new int[]{paramBoolean ? 1 : 0});
            }
        }
        localObject2 = ResourceCache.findEntry("ui_update");
        if (localObject2 != null) {
            synchronized (localObject2.engine) {
                localObject2.engine.callExport("ScreenPowerChanged", new int[]{!paramBoolean ? 0 : k});
            }
        }
    }

    @Override
    public final int playSound(String paramString) {
        int k = -1;
        if ((soundIds != null) && (soundIds.containsKey(paramString))) {
            int n = Integer.parseInt(String.valueOf(soundIds.get(paramString)));
            k = soundPool.play(n, 1.0F, 1.0F, 0, 0, 1.0F);
        }
        return k;
    }

    @Override
    protected final boolean decreaseVolume() {
        int k = 0;
        // Stream 3 is AudioManager.STREAM_MUSIC. Only the script is told; the volume itself is not
        // set here.
        int n = GameActivity.audioManager.getStreamVolume(3);
        int i1 = n - 1;
        if (i1 >= 0)
            k = i1;
        Object[] arrayOfObject = new Object[1];
        // Reports one step lower, clamped at 0, as a percent: level 5 of 15 gives 4*100/15 = 26.
        // maxVolume must not be zero.
        arrayOfObject[0] = new Integer(k * 100 / GameActivity.maxVolume);
        MovieInstance localAbstractMovieEngine = ResourceCache.findEntry("lib_global");
        // Falls back to android_CoverView when lib_global is absent; with neither, nobody is told.
        if (localAbstractMovieEngine == null)
            localAbstractMovieEngine = ResourceCache.findEntry("android_CoverView");
        if (localAbstractMovieEngine != null)
            localAbstractMovieEngine.callScript("setCurVolume", arrayOfObject);
        return true;
    }

    @Override
    public final void loadSound(String paramString) {
        // A name already present is never loaded again, and one without a file is not loaded.
        // SoundPool.load is asynchronous, so an immediate play may be silent.
        if (!soundIds.containsKey(paramString)) {
            File localFile = extractToFile(paramString);
            if (localFile == null)
                return;
            int k = soundPool.load(localFile.getPath(), 1);
            soundIds.put(paramString, Integer.valueOf(k));
        }
    }

    @Override
    protected final boolean increaseVolume() {
        int k = GameActivity.audioManager.getStreamVolume(3);
        int n = k + 1;
        // Clamped at maxVolume: level 14 of 15 gives 15*100/15 = 100.
        if (n >= GameActivity.maxVolume)
            n = GameActivity.maxVolume;
        int i1 = n * 100 / GameActivity.maxVolume;
        Object[] arrayOfObject = new Object[1];
        arrayOfObject[0] = new Integer(i1);
        MovieInstance localAbstractMovieEngine = ResourceCache.findEntry("lib_global");
        if (localAbstractMovieEngine == null)
            localAbstractMovieEngine = ResourceCache.findEntry("android_CoverView");
        if (localAbstractMovieEngine != null)
            localAbstractMovieEngine.callScript("setCurVolume", arrayOfObject);
        return true;
    }

    @Override
    protected final boolean showExitDialog() {
        // Returns false when there is no display or current screen to show the dialog on.
        if ((this.app == null) || (this.app.getCurrentScreen() == null))
            return false;
        Alert localAlert = new Alert("提示", "确定要退出游戏吗？", AlertType.ALARM);
        // ExitDialogListener compares against this same confirm label, so both strings must change
        // together.
        localAlert.addCommand(new MenuItem("确认", 6, 0));
        localAlert.addCommand(new MenuItem("取消", 2, 0));
        localAlert.setListener(new ExitDialogListener(this));
        ScreenManager.getInstance(this.app).showScreen(localAlert);
        return true;
    }

    @Override
    public final byte[] readAssetBytes(String paramString) {
        return GameThread.assetLoader.load(paramString);
    }

    @Override
    public final void onBackKey() {
        // The result is ignored, so without a display the back key does nothing.
        showExitDialog();
    }

    public final void openUrl(String paramString) {
        System.out.println("充值url:" + paramString);
        Intent localIntent = new Intent(this, WebActivity.class);
        localIntent.putExtra("url", paramString);
        startActivity(localIntent);
    }

    @Override
    protected final Class getGameClass() {
        return XYMIDlet.class;
    }

    @Override
    public final int getSafeAreaX() {
        // Only positive values count; missing settings, zero or negative give 0.
        if ((GameController.instance != null) && (GameController.instance.getPlayer() != null) && (GameController.instance.getPlayer().getSafeX() > 0))
            return GameController.instance.getPlayer().getSafeX();
        return 0;
    }

    @Override
    public final int getSafeAreaY() {
        if ((GameController.instance != null) && (GameController.instance.getPlayer() != null) && (GameController.instance.getPlayer().getSafeY() > 0))
            return GameController.instance.getPlayer().getSafeY();
        return 0;
    }

    @Override
    public final void resetState() {
        GameThread.requestReset(0);
    }

    @Override
    public final void startPushService() {
        // Starts only when no service with that class name runs. The device id may be null.
        if (!isServiceRunning("com.brarivia.APNService")) {
            Intent localIntent = new Intent("com.brarivia.APNService.START");
            // A service intent must name its package since Android 5.0, or startService throws.
            localIntent.setPackage(getPackageName());
            localIntent.putExtra("ch", GameConfig.getChannelId());
            localIntent.putExtra("devId", this.deviceId);
            startService(localIntent);
        }
    }

    @Override
    public final void stopPushService() {
        if (isServiceRunning("com.brarivia.APNService"))
            stopService(new Intent("com.brarivia.APNService.STOP").setPackage(getPackageName()));
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        ClipCanvas.inclusiveRight = false;
        this.contentView = getLayoutInflater().inflate(2130903049, null, false);
        setContentView(this.contentView);
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
        phoneNumber = localTelephonyManager.getLine1Number();
        if (localTelephonyManager != null) {
            this.deviceId = localTelephonyManager.getDeviceId();
            // Both a null id and the literal text "null" are kept out of the script variable.
            if ((this.deviceId != null) && (!this.deviceId.equals("null")))
                ScriptInterpreter2.putObject("varDeviceId", this.deviceId);
        }
        // Up to 12 simultaneous streams on the music stream; 5 is the source quality argument.
        // Sounds can only load after onCreate. The pool outlives the Activity, like the ids in
        // soundIds that belong to it.
        if (soundPool == null)
            soundPool = new SoundPool(12, 3, 5);
    }
}
