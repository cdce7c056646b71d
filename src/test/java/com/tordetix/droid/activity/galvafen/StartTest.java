/*
 * Starts MacaqueActivity with the packaged scripts and with AppLauncher's bitmap-backed
 * SurfaceView, running the main looper until the game view has posted at least 5 frames. The first
 * test checks the app type, the root screen and its script, and the drawn pixels. The second
 * checks that pausing stops new frames while the loop thread stays alive. Teardown reuses
 * MacaqueActivityTest.stop, so each test starts from an empty cache and no loop thread.
 */
package com.tordetix.droid.activity.galvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.tordetix.android.galvafen.AppLauncher;
import com.tordetix.android.galvafen.AppLauncher.BitmapSurfaceView;
import com.tordetix.droid.GameActivity;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.net.MidpRunner;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ResourceCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import galvafen.effect2.MapScene;
import galvafen.midlet.XYMIDlet;

/** The start from the Activity to the running game loop, with the packaged scripts. */
@RunWith(MidpRunner.class)
@Config(shadows = BitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	private ActivityController<MacaqueActivity> controller;

	private static int posted() {
		synchronized (BitmapSurfaceView.class) {
			// posted is incremented on the game thread, so it is read under the same lock.
			return BitmapSurfaceView.posted;
		}
	}

	/** Starts the Activity and runs the main looper until the game view has shown some frames. */
	@Before
	public void setUp() throws InterruptedException {
		// Both fields are static and still hold the previous test's values.
		BitmapSurfaceView.posted = 0;
		BitmapSurfaceView.frame = null;
		// Frees scripts left from an earlier start in this process, so gameInit and game_world are
		// loaded by this start.
		ResourceCache.releaseAll();
		controller = Robolectric.buildActivity(MacaqueActivity.class).setup();
		// Up to 100 rounds of 100 ms, about 10 s, stopping as soon as 5 frames have been posted.
		for (int i = 0; i < 100 && posted() < 5; i++) {
			AppLauncher.run(100);
		}
	}

	@After
	public void tearDown() throws InterruptedException {
		MacaqueActivityTest.stop(controller);
	}

	@Test
	public void startRunsTheGameLoopWithGameInitAndDrawsItsFrame() {
		GameActivity activity = controller.get();
		assertTrue(activity.app instanceof XYMIDlet);
		// While running, the current screen is GameThread's single instance.
		assertSame(GameThread.instance, activity.app.getCurrentScreen());
		assertTrue(GameController.running);
		assertTrue(GameController.loopThread.isAlive());
		MovieInstance gameInit = ResourceCache.findEntry("gameInit");
		assertNotNull(gameInit);
		assertEquals(1, gameInit.getType());
		// the root screen is the map scene, and it loaded game_world as its script
		MapScene root = (MapScene) GameController.instance.getRootScreen();
		// The map scene's listener must be the very entry the cache holds as game_world.
		assertSame(ResourceCache.findEntry("game_world"), root.listener);

		// the frame is cleared to black, and gameInit's paint function writes white text on it
		Bitmap frame;
		synchronized (BitmapSurfaceView.class) {
			frame = BitmapSurfaceView.frame;
		}
		// The bottom-right corner is outside the text, so it stays black.
		assertEquals(Color.BLACK, frame.getPixel(frame.getWidth() - 1, frame.getHeight() - 1));
		int white = 0;
		// Counts white pixels in the top 30 rows; more than 20 shows that text was drawn.
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				if (frame.getPixel(x, y) == Color.WHITE) {
					white++;
				}
			}
		}
		assertTrue(white > 20);
	}

	@Test
	public void pausingTheActivityStopsTheFramesAndResumingGoesOn() throws InterruptedException {
		controller.pause();
		assertFalse(GameActivity.active);
		// The first 200 ms let a frame already in progress post before the count is taken.
		AppLauncher.run(200);
		int paused = posted();
		AppLauncher.run(500);
		// No frame was posted in the following 500 ms.
		assertEquals(paused, posted());
		// Pausing stops drawing but does not end the loop thread.
		assertTrue(GameController.loopThread.isAlive());

		controller.resume();
		AppLauncher.run(500);
		assertTrue(posted() > paused);
	}
}
