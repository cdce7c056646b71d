/*
 * Static settings shared across the game: sprite arrays, timing and display values and mode flags,
 * plus helpers that read the platform. An optional KeyValueStore callback records reported keys,
 * and isUnavailable checks categories against it. A lazily created message list and an overridable
 * channel id are also kept here. The getters read system properties, Android Build values or the
 * default display, and fall back to fixed defaults when a property is missing.
 */
package com.tordetix.cache2;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.tordetix.a.resource.Sprite;
import com.tordetix.cache.AnimatedSprite;
import com.tordetix.droid.GameActivity;
import com.tordetix.droid.activity.galvafen.MacaqueActivity;
import com.tordetix.map.MapView;
import com.tordetix.util.KeyValueStore;

import javax.game.ui.GameView;

import java.util.Hashtable;
import java.util.Vector;

public class GameConfig {

	public static AnimatedSprite[] tiles;
	public static AnimatedSprite[] secondaryTiles;
	public static Sprite resources;
	/** Animations the script stores and plays copies of. */
	public static AnimatedSprite[] presets;
	public static AnimatedSprite[] slots;
	public static boolean autoPlay = false;
	public static int attributeLayers = 7;
	public static int frameInterval = 70;
	public static int averageFrameTime = 70;
	/**
	 * BaseScreen.reloadState flushes deferred resources when this is 1.
	 */
	public static int gameMode = 0;
	public static Hashtable settingsMap = new Hashtable();
	public static int glyphFrameStart = 0;
	public static int digitFrameStart = 0;
	public static int digitSetSize = 15;
	public static int retryCount = 2;
	public static int retryLimit = 2;
	public static int pageSize = 20;
	public static int battleState = 0;
	public static int stageIndex = 0;
	public static int quality = 0;
	public static boolean debugMode = false;
	public static int maxLevel = 10;
	public static int speed = 1;
	public static boolean soundEnabled = false;
	public static boolean doubleScale = false;
	public static boolean cacheDrawing = false;
	public static byte colorMode = 0;
	private static KeyValueStore callback;
	private static Vector messages;
	private static String channel;

	public static void setQuality(int q) {
		quality = q;
	}

	public static void setCallback(KeyValueStore cb) {
		callback = cb;
	}

	public static void reportEvent(String key) {
		if (callback != null) {
			// The key is stored as both key and value, and logEvent removes it; both do nothing
			// while no callback is set.
			callback.put(key, key);
		}
	}

	public static void logEvent(String key) {
		if (callback != null) {
			callback.remove(key);
		}
	}

	public static boolean isUnavailable(String category) {
		boolean result = false;

		// With no callback every category counts as available; with one set, a null category or a
		// key that was never reported counts as unavailable.
		if (callback != null) {
			if (category == null) {
				result = true;
			} else if (!callback.containsKey(category)) {
				result = true;
			}
		}

		return result;
	}

	/** Images listed in settingsMap are scaled to the screen when decoded. */
	public static boolean shouldScale(String name) {
		return settingsMap.containsKey(name);
	}

	public static String getDeviceClass() {
		return "AndroidLarge";
	}

	public static String getGameVersion() {
		String result = System.getProperty("MIDlet-Version");

		// A missing property gives a fixed default; otherwise one double quote is stripped from
		// each end, so a value written as "1.2" in quotes becomes 1.2.
		if (result == null) {
			result = "104.0";
		} else {
			if (result.startsWith("\"")) {
				result = result.substring(1);
			}

			// A lone quote is empty after the first strip and is returned as an empty string.
			if (result.endsWith("\"") && result.length() > 0) {
				result = result.substring(0, result.length() - 1);
			}
		}

		return result;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getPlatform() {
		return "AndroidLarge";
	}

	public static void addMessage(String msg) {
		if (messages == null) {
			messages = new Vector();
		}

		messages.addElement(msg);
	}

	public static boolean removeMessage(String msg) {
		boolean result = false;

		if (messages != null) {
			int msgCount = messages.size();

			// Only the first equal entry is removed; false comes back when nothing matches or
			// nothing was ever added.
			for (int i = 0; i < msgCount; ++i) {
				Object entry = messages.elementAt(i);

				if (entry.equals(msg)) {
					result = true;
					messages.removeElementAt(i);
					break;
				}
			}
		}

		return result;
	}

	public static String getChannelId() {
		// setChannel(null) brings the fixed fallback id back.
		return channel != null ? channel : "CH600620";
	}

	/** Replaces the channel id that getChannelId reports. */
	public static void setChannel(String id) {
		channel = id;
	}

	/** The Android release, such as "15". */
	public static String getModelVersion() {
		return Build.VERSION.RELEASE;
	}

	public static boolean isTouchDevice() {
		// GameActivity.instance must exist before this is called.
		return GameActivity.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	public static String getChannelCode() {
		String result = System.getProperty("ChannelCode");

		// Unlike getGameVersion, a missing property gives an empty string; quotes are stripped the
		// same way.
		if (result == null) {
			result = "";
		} else {
			if (result.startsWith("\"")) {
				result = result.substring(1);
			}

			if (result.endsWith("\"") && result.length() > 0) {
				result = result.substring(0, result.length() - 1);
			}
		}

		return result;
	}

	public static float getScreenScale() {
		float result;

		if ("1.0".equals("${OpenGLScale}")) {
			result = Float.parseFloat("${OpenGLScale}");
		} else {
			// The default display's scaledDensity becomes the scale, which getScreenScaleText
			// turns into text such as 2.0.
			DisplayMetrics dm = new DisplayMetrics();
			GameActivity.instance.getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			result = dm.scaledDensity;
		}

		return result;
	}

	public static String getScreenScaleText() {
		return String.valueOf(getScreenScale());
	}

	public static boolean isHighResolution() {
		// The view's pixel count decides: 480 x 320 = 153600 is not high resolution, while 480 x
		// 400 = 192000 is.
		return MapView.viewWidth * MapView.viewHeight > 175000;
	}

	public static void enableGlForHighResolution() {
		// Because useGL is checked first, initData runs only on the call that switches GL on.
		if (isHighResolution() && !GameView.useGL) {
			GameView.useGL = true;
			MacaqueActivity.initData();
		}
	}

	public static String getMusicOption() {
		// These option getters return the raw property or "0", with no quote stripping.
		String result = System.getProperty("MusicOpen");
		return result == null ? "0" : result;
	}

	public static String getUpdateOption() {
		String result = System.getProperty("UpdateOpen");
		return result == null ? "0" : result;
	}

	public static String getAutoLoginOption() {
		String result = System.getProperty("AutoLogin");
		return result == null ? "0" : result;
	}

	public static String getBleachOption() {
		String result = System.getProperty("BLEACH");
		return result == null ? "0" : result;
	}
}
