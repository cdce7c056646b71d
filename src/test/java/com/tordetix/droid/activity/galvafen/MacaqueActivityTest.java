package com.tordetix.droid.activity.galvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.tordetix.droid.GameActivity;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.net.MidpRunner;
import com.tordetix.script.Etf;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ResourceCache;
import com.tordetix.util.LzwEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(MidpRunner.class)
public class MacaqueActivityTest {
	private ActivityController<MacaqueActivity> controller;
	private MacaqueActivity activity;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean starting() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals("com.tordetix.droid.StartupThread") && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/** Starts the Activity and waits until the game's start, on its own thread, has returned. */
	@Before
	public void setUp() throws InterruptedException {
		controller = Robolectric.buildActivity(MacaqueActivity.class).setup();
		activity = controller.get();
		for (int i = 0; i < 1000 && (starting() || GameController.loopThread == null); i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		assertNotNull(activity.app);
		assertNotNull(activity.app.getCurrentScreen());
	}

	@After
	public void tearDown() throws InterruptedException {
		controller.pause().stop().destroy();
		GameController.loopThread.join(5000);
		GameController.sessionManager = null;
		GameController.loopThread = null;
		ResourceCache.releaseAll();
	}

	private AlertDialog backKeyDialog() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void backKeyShowsTheExitDialogWhoseConfirmFinishes() {
		AlertDialog dialog = backKeyDialog();
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelInTheExitDialogKeepsTheGame() {
		backKeyDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());
	}

	/** setCurVolume stores its argument in global 0, which get returns. */
	@Test
	public void volumeKeySendsTheNextLevelToTheScript() throws Exception {
		byte[] module = Etf.module(new String[0], new String[] {"setCurVolume", "get"}, 1,
				Etf.code(37), Etf.code(37), Etf.code(37), Etf.code(37), Etf.code(37), Etf.code(37), Etf.code(37),
				Etf.code(27, 0, 0, 0, 0, 62, 0, 0, 0, 0, 37),
				Etf.code(61, 0, 0, 0, 0, 38));
		GameThread.frameTimer.saveResource("lib_global.etf", 1, LzwEncoder.compressBytes(module));
		MovieInstance script = ResourceCache.entryById(ResourceCache.load("lib_global", (byte) 0));
		int level = GameActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(Math.min(level + 1, GameActivity.maxVolume) * 100 / GameActivity.maxVolume, script.callScript("get", null));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(Math.max(level - 1, 0) * 100 / GameActivity.maxVolume, script.callScript("get", null));
	}
}
