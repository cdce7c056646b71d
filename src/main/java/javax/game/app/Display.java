/*
 * Connects the MIDlet lifecycle to Android. The static fields hold the Activity, context and UI
 * bridge that the other methods use, so they must be set before any call, and the constructor
 * records the newest instance. The lifecycle hooks are empty for subclasses to override, and start
 * only forwards to startApp.
 */
package javax.game.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.WindowManager;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.ui.UiBridge;

import javax.game.ui.Displayable;
import javax.game.ui.ScreenManager;

/**
 * The port's MIDlet and the host of its screens. GameActivity sets the static Activity, context and
 * bridge in onCreate; the game class extending this one is created by StartupThread, which calls
 * start.
 */
public class Display {

	public static Activity activity;

	public static Context context;

	public static Display instance;

	public static UiBridge bridge;

	public static ViewTracker viewTracker = new ViewTracker();

	public Display() {
		instance = this;
	}

	/**
	 * Starts the MIDlet; called once by StartupThread off the UI thread.
	 */
	public void start() {
		startApp();
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp() {
	}

	/**
	 * The MIDlet has ended: the Activity is finished.
	 */
	public final void notifyDestroyed() {
		// Finishing the host Activity ends the app; destroyApp is not called here.
		activity.finish();
	}

	public final Displayable getCurrentScreen() {
		return ScreenManager.getInstance(this).getCurrent();
	}

	/**
	 * The application properties of a MIDlet; the port reads them from the system properties, as
	 * onInit does.
	 */
	public final String getProperty(String key) {
		// Values come from the JVM system properties, so a key that was never set returns null.
		return System.getProperty(key);
	}

	/**
	 * Hands the URL to the platform, which opens it in the matching Activity.
	 */
	public final void request(String url) {
		// startActivity throws if no Activity handles the URL's scheme.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Runs the task on the UI thread and returns when it has run.
	 */
	public final void execute(Runnable task) {
		((GameActivity) activity).runAndWait(task);
	}

	public final void post(Runnable task) {
		// Unlike execute, post hands the task to the bridge and returns at once, without waiting
		// for it to run.
		bridge.post(task);
	}

	public final Activity getActivity() {
		return activity;
	}

	public final Handler getHandler() {
		return bridge.getHandler();
	}

	/**
	 * Called before input views are built: the window shrinks above the soft keyboard, so the
	 * fields stay visible.
	 */
	public final void prepareLayout() {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
}
