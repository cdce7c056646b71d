/*
 * Runs the app's real start under Robolectric and reports what happens, because the shadowed
 * SurfaceView sends the game's drawing into an in-memory bitmap. launch polls the activity every
 * 250 ms and prints each screen change and each script that newly appears in ResourceCache, then
 * saves the window and the last posted frame and shuts the game down. The static frame and posted
 * fields are written by the game thread and read on the test thread under the class lock, and
 * StartTest reuses them together with run and writePng.
 */
package com.tordetix.android.galvafen;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tordetix.droid.activity.galvafen.MacaqueActivity;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.net.MidpRunner;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ResourceCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the game as Android does, with Robolectric as the host: MacaqueActivity is created and
 * its own code starts the game thread. The main looper is run for some seconds (system property
 * "seconds", 5) while the loop runs; what the app shows and loads is printed, and the window and
 * the game view's last frame are written as PNGs to the folder "out" (target/launcher). Not a test
 * (the suite skips it); run with main.
 */
@RunWith(MidpRunner.class)
@Config(shadows = AppLauncher.BitmapSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static void main(String[] args) {
		// Going through JUnit applies MidpRunner and the shadow config; calling launch directly
		// would have no Android environment.
		Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exits with 0 on success and 1 on failure, and the exit also ends any game threads still
		// alive.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Robolectric's SurfaceView has no surface (lockCanvas gives null); this one hands out a canvas
	 * on a Bitmap the size of the display, and keeps a copy of each frame posted.
	 */
	@Implements(SurfaceView.class)
	public static class BitmapSurfaceView extends ShadowSurfaceView {
		/**
		 * The last posted frame and the number of posts. Callers reset both before a run, and both
		 * are shared across threads under the BitmapSurfaceView class lock.
		 */
		public static Bitmap frame;
		public static int posted;
		/**
		 * One holder per shadowed view, and its bitmap is made on the first lockCanvas and then
		 * reused, so each frame is drawn over the previous one.
		 */
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			private Bitmap bitmap;

			@Override
			public Canvas lockCanvas(Rect dirty) {
				DisplayMetrics size = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
				if (bitmap == null) {
					// Sized from the display metrics at the first lock only; a later change of
					// display size is not picked up.
					bitmap = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
				}
				return new Canvas(bitmap);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				// The game thread posts while the test thread reads frame and posted, so both
				// sides take this lock.
				synchronized (BitmapSurfaceView.class) {
					// Copied because the next lockCanvas draws into the same bitmap.
					frame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
					posted++;
				}
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** Runs the main looper for the given time while the game's threads run. */
	public static void run(long millis) throws InterruptedException {
		// Each pass moves the looper's clock forward 16 ms and sleeps 16 ms of real time, so the
		// looper and the game threads advance together; run(250) makes about 16 passes.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(16);
		}
	}

	public static void writePng(Bitmap bitmap, File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Builds a nested outline of class names, recursing into groups that have children, for
	 * example a group holding two views prints as its name followed by both child names in
	 * brackets; a group with no children prints only its name.
	 */
	private static String views(View view) {
		String text = view.getClass().getSimpleName();
		if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
			ViewGroup group = (ViewGroup) view;
			text += "[";
			for (int i = 0; i < group.getChildCount(); i++) {
				text += (i > 0 ? ", " : "") + views(group.getChildAt(i));
			}
			text += "]";
		}
		return text;
	}

	@Test
	public void launch() throws Exception {
		// Both settings come from system properties: "out" for the output folder and "seconds" for
		// the run length, defaulting to 5.
		File out = new File(System.getProperty("out", "target/launcher"));
		long seconds = Long.getLong("seconds", 5);
		// posted is static, so it is cleared to count only this run's frames.
		BitmapSurfaceView.posted = 0;
		// setup() takes the activity through create, start and resume, which is where its own code
		// starts the game.
		ActivityController<MacaqueActivity> controller = Robolectric.buildActivity(MacaqueActivity.class).setup();
		MacaqueActivity activity = controller.get();
		View content = activity.findViewById(android.R.id.content);
		System.out.println("started " + activity.getClass().getName() + ", showing " + views(content));
		Set<String> scripts = new HashSet<>();
		Object screen = null;
		// Four 250 ms steps per second, so the default 5 seconds gives 20 polls.
		for (long i = 0; i < seconds * 4; i++) {
			run(250);
			// app stays null until the start has made it, so the screen is reported as null until
			// then.
			Object now = activity.app == null ? null : activity.app.getCurrentScreen();
			// Compared by reference, so a line is printed only when a different screen object
			// appears.
			if (now != screen) {
				screen = now;
				System.out.println("screen shown: " + (now == null ? null : now.getClass().getName()) + ", window "
						+ views(content));
			}
			for (Object entry : ResourceCache.getEntries().values()) {
				MovieInstance movie = (MovieInstance) entry;
				// The set's add returns false for a source name already seen, so each script is
				// printed once.
				if (scripts.add(movie.sourceName)) {
					System.out.println("script loaded: " + movie.sourceName + " (kind " + movie.getType() + ")");
				}
			}
		}
		System.out.println("game loop " + (GameController.running ? "running" : "stopped") + ": "
				+ GameThread.frameCounter + " frames in " + seconds + " s, " + BitmapSurfaceView.posted
				+ " drawn to the game view");

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		writePng(shot, new File(out, "window.png"));
		System.out.println("window " + window.getWidth() + "x" + window.getHeight() + " -> " + new File(out, "window.png"));
		// Taken under the same lock the game thread posts under, so a frame being written cannot
		// change while it is saved.
		synchronized (BitmapSurfaceView.class) {
			if (BitmapSurfaceView.frame != null) {
				writePng(BitmapSurfaceView.frame, new File(out, "frame.png"));
				System.out.println("game view frame -> " + new File(out, "frame.png"));
			}
		}

		controller.pause().stop().destroy();
		// Waits at most 5 s for the loop to end after destroy; the next line reports if it did
		// not.
		GameController.loopThread.join(5000);
		System.out.println("stopped: game loop " + (GameController.loopThread.isAlive() ? "still running" : "ended"));
		// the scripts stay registered in the process; a later start in it loads its own
		ResourceCache.releaseAll();
	}
}
