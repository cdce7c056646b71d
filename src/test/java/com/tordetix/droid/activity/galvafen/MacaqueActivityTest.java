/*
 * Tests MacaqueActivity against the running game. setUp builds the activity and waits until its
 * startup thread has finished and a game loop thread exists, and stop tears down all static game
 * state so the next setUp waits for a fresh start. Script tests save an LZW-packed module and load
 * it through ResourceCache, then call its exports; the modules call the activity's imports, such
 * as volume, sound, music, web page, push service and quit. idle() runs the main looper so posted
 * work such as dialogs and broadcasts takes effect.
 */
package com.tordetix.droid.activity.galvafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.activity.WebActivity;
import com.tordetix.droid.audio.MusicPlayer;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.net.MidpRunner;
import com.tordetix.script.Etf;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ResourceCache;
import com.tordetix.util.LzwEncoder;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(MidpRunner.class)
public class MacaqueActivityTest {
	private ActivityController<MacaqueActivity> controller;
	private MacaqueActivity activity;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean starting() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The startup thread is found by its class name among all live threads.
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
		// Waits up to 1000 rounds of 10 ms, about 10 s, while the startup thread is still alive or
		// no loop thread exists yet.
		for (int i = 0; i < 1000 && (starting() || GameController.loopThread == null); i++) {
			idle();
			Thread.sleep(10);
		}
		// One more idle runs whatever the startup posted to the main thread before the checks.
		idle();
		assertNotNull(activity.app);
		assertNotNull(activity.app.getCurrentScreen());
	}

	@After
	public void tearDown() throws InterruptedException {
		stop(controller);
	}

	/** Ends the Activity, waits for the game loop to end and leaves no game for the next test. */
	static void stop(ActivityController<MacaqueActivity> controller) throws InterruptedException {
		controller.pause().stop().destroy();
		GameController.loopThread.join(5000);
		// Clearing these statics lets the next setUp's wait on loopThread == null see the new
		// start rather than this one.
		GameController.sessionManager = null;
		GameController.loopThread = null;
		ResourceCache.releaseAll();
	}

	private AlertDialog backKeyDialog() {
		// onKeyDown must report the back key as handled.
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

	/** Saves and loads a script module whose exports are the given functions, after seven empty ones. */
	private static MovieInstance script(String name, String[] exports, byte[]... code) throws Exception {
		// The seven empty functions come first, so the given code starts at index 7; two code
		// arrays make a module of 9 functions with 2 globals.
		byte[][] functions = new byte[7 + code.length][];
		for (int i = 0; i < 7; i++) {
			functions[i] = Etf.code(37);
		}
		System.arraycopy(code, 0, functions, 7, code.length);
		GameThread.assetLoader.saveResource(name + ".etf", 1,
				LzwEncoder.compressBytes(Etf.module(new String[0], exports, 2, functions)));
		return ResourceCache.entryById(ResourceCache.load(name, (byte) 0));
	}

	/** setCurVolume stores its argument in global 0, which get returns. */
	@Test
	public void volumeKeySendsTheNextLevelToTheScript() throws Exception {
		MovieInstance script = script("lib_global", new String[] {"setCurVolume", "get"},
				Etf.code(27, 0, 0, 0, 0, 62, 0, 0, 0, 0, 37),
				Etf.code(61, 0, 0, 0, 0, 38));
		// Both expectations are computed from this reading taken before either key.
		int level = GameActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// The level as a percentage of the maximum, in integer division: level 5 with maximum 15
		// gives 6 * 100 / 15 = 40.
		assertEquals(Math.min(level + 1, GameActivity.maxVolume) * 100 / GameActivity.maxVolume, script.callScript("get", null));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// With level 5 and maximum 15 this expects 4 * 100 / 15 = 26.
		assertEquals(Math.max(level - 1, 0) * 100 / GameActivity.maxVolume, script.callScript("get", null));
	}

	/** sound(name) loads (24601) and plays (24602) the sound and returns the stream id. */
	@Test
	public void scriptLoadsAndPlaysASoundAndGetsItsStreamId() throws Exception {
		byte[] wave = {1, 2, 3, 4};
		GameThread.assetLoader.saveResource("hit.ogg", 1, wave);
		MovieInstance script = script("sfx", new String[] {"sound"},
				Etf.code(27, 0, 0, 0, 0, 39, 0x60, 0x19, 1, 0, 27, 0, 0, 0, 0, 39, 0x60, 0x1A, 1, 1, 38));

		// ShadowSoundPool numbers every stream 1; a name never loaded would give -1.
		assertEquals(1, script.callScript("sound", new Object[] {"hit.ogg"}));
		// Playing copies the saved asset into dataDir byte for byte.
		assertArrayEquals(wave, Files.readAllBytes(new File(GameActivity.dataDir, "hit.ogg").toPath()));
	}

	/** A sound with no file is not loaded; one loaded before the Activity is made again still plays. */
	@Test
	public void soundsWithoutAFileAreSkippedAndLoadedOnesOutliveTheActivity() throws Exception {
		activity.loadSound("none.ogg");
		// A name with no file was never loaded, so playSound returns -1.
		assertEquals(-1, activity.playSound("none.ogg"));

		GameThread.assetLoader.saveResource("bell.ogg", 1, new byte[] {1, 2});
		activity.loadSound("bell.ogg");
		// Rebuilds the activity; soundPool is a static field, so the sound loaded above is still
		// in it.
		tearDown();
		setUp();
		activity.playSound("bell.ogg");
		// soundPool is private, so it is read by reflection.
		SoundPool pool = ReflectionHelpers.getStaticField(MacaqueActivity.class, "soundPool");
		assertTrue(shadowOf(pool).wasPathPlayed(new File(GameActivity.dataDir, "bell.ogg").getPath()));
	}

	/** A player whose file is missing can still be asked, moved and released. */
	@Test
	public void aPlayerWithoutItsFileAnswersAsStopped() {
		MusicPlayer player = new MusicPlayer("none.ogg");
		player.seekTo(1000);
		assertFalse(player.isPlaying());
		assertEquals(0, player.getPosition());
		player.release();
	}

	/** A player stopped and played again leaves the registry when released. */
	@Test
	public void aReleasedPlayerLeavesTheRegistry() throws Exception {
		// Gives every data source a 60000 ms length and no preparation delay, so the shadow player
		// can prepare it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		GameThread.assetLoader.saveResource("loop.ogg", 1, new byte[] {1, 2, 3, 4});
		MusicPlayer player = new MusicPlayer("loop.ogg");
		player.play(true);
		idle();
		player.stop();
		player.play(true);
		player.release();
		// players is a static registry, and release must remove the player even after it was
		// stopped and played again.
		assertFalse(MusicPlayer.players.contains(player));
	}

	/**
	 * play(name) creates a player (13828) in global 0 and starts it looping (13829); playing asks
	 * it (13841); ScreenPowerChanged stores its argument in global 1, which told returns.
	 */
	@Test
	public void musicPausesWhileTheScreenIsOffAndTheScriptsAreTold() throws Exception {
		// Same media info as above, so bgm.ogg can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		GameThread.assetLoader.saveResource("bgm.ogg", 1, new byte[] {1, 2, 3, 4});
		// Four functions after the seven empty ones, in export order; play keeps the player in
		// global 0 and ScreenPowerChanged stores its argument in global 1.
		MovieInstance script = script("game_init", new String[] {"play", "playing", "told", "ScreenPowerChanged"},
				Etf.code(27, 0, 0, 0, 0, 39, 0x36, 0x04, 1, 1, 62, 0, 0, 0, 0,
						61, 0, 0, 0, 0, 53, 100, 53, 1, 53, 0, 53, 0, 39, 0x36, 0x05, 5, 1, 38),
				Etf.code(61, 0, 0, 0, 0, 39, 0x36, 0x11, 1, 1, 38),
				Etf.code(61, 0, 0, 0, 1, 38),
				Etf.code(27, 0, 0, 0, 0, 62, 0, 0, 0, 1, 37));

		// Played with the looping flag set.
		assertEquals(1, script.callScript("play", new Object[] {"bgm.ogg"}));
		idle();
		assertEquals(1, script.callScript("playing", null));
		// The broadcast is delivered on the main looper, hence the idle before the checks.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals(0, script.callScript("playing", null));
		// told returns 0, so ScreenPowerChanged was called with 0 when the screen went off.
		assertEquals(0, script.callScript("told", null));
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals(1, script.callScript("playing", null));
		assertEquals(1, script.callScript("told", null));
	}

	/** After an exit, the next start's loader still completes a request (type 0 reads a saved file). */
	@Test
	public void aStartAfterAnExitStillLoadsAsynchronously() throws Exception {
		// An exit and a fresh start, so the loader below belongs to the second start.
		tearDown();
		setUp();
		GameThread.assetLoader.saveResource("note.bin", 1, new byte[] {7});
		int id = GameThread.asyncLoader.request((byte) 0, "note.bin", null);
		// Polls up to 500 times at 10 ms, about 5 s, for the request to complete.
		for (int i = 0; i < 500 && !GameThread.asyncLoader.isReady(id); i++) {
			Thread.sleep(10);
		}
		assertArrayEquals(new byte[] {7}, (byte[]) GameThread.asyncLoader.take(id));
	}

	/** open(url) calls import 24615. */
	@Test
	public void urlImportOpensTheWebPage() throws Exception {
		// Bytes 0x60 and 0x27 are the high and low halves of import 24615.
		script("pay", new String[] {"open"}, Etf.code(27, 0, 0, 0, 0, 39, 0x60, 0x27, 1, 0, 37))
				.callScript("open", new Object[] {"http://127.0.0.1/pay"});
		// Robolectric records started activities, and the next one is the one the import launched.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://127.0.0.1/pay", started.getStringExtra("url"));
	}

	/** menu calls import 24598, which starts the push service with the channel. */
	@Test
	public void menuImportStartsThePushService() throws Exception {
		// Import 24598, given as bytes 0x60 and 0x16.
		script("menu", new String[] {"menu"}, Etf.code(39, 0x60, 0x16, 0, 0, 37)).callScript("menu", null);
		Intent started = shadowOf(activity).getNextStartedService();
		// The service must be started with the expected action and the "ch" channel extra.
		assertEquals("com.brarivia.APNService.START", started.getAction());
		assertEquals("CH600620", started.getStringExtra("ch"));
	}

	/** quit calls import 24595. */
	@Test
	public void quitImportFinishesTheActivity() throws Exception {
		// Import 24595, given as bytes 0x60 and 0x13.
		script("bye", new String[] {"quit"}, Etf.code(39, 0x60, 0x13, 0, 0, 37)).callScript("quit", null);
		assertTrue(activity.isFinishing());
	}
}
