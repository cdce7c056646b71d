package com.tordetix.game.loop;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tordetix.cache2.BaseScreen;
import com.tordetix.cache2.GameTimer;
import com.tordetix.droid.GameActivity;
import com.tordetix.gui.widget.Actor;
import com.tordetix.gui.widget.Mover;
import com.tordetix.map.MapLoader;
import com.tordetix.map.MapView;
import com.tordetix.map.level.MapData;
import com.tordetix.net.NetTask;
import com.tordetix.net.Packet;
import com.tordetix.script.ScriptInterpreter2;

import javax.game.app.Display;
import javax.game.ui.GameCanvas;
import javax.game.ui.ScreenManager;

/**
 * Singleton: the constructor stores the latest instance, and shutdown clears it again.
 */
public class GameController extends Display implements GameView {

	public static GameController instance = null;

	public static GameThread gameThread = null;
	public static Thread loopThread;
	public static boolean running = false;
	public static ScreenManager sessionManager = null;

	/**
	 * Stops the loop and the connection, then clears the singleton. Any exception, including
	 * instance already being null, is printed and swallowed.
	 */
	public static void shutdown() {
		try {
			GameTimer.initialized = false;
			running = false;
			NetTask.closeConnection();
			instance.notifyDestroyed();
			instance = null;

		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/** Store singleton reference. */
	public GameController() {
		instance = this;
	}

	/**
	 * Creates the application-specific MapView. Override in subclasses.
	 *
	 * @param data the MapData to create a view for
	 * @return a new MapView instance or null
	 */
	public MapView createMapView(MapData data) {
		return null;
	}

	/**
	 * Returns the application-specific map loader. Override in subclasses.
	 * Default returns null.
	 */
	public MapLoader createMapLoader() {
		return null;
	}

	/**
	 * Override in subclasses. Default returns null.
	 */
	public Actor getPlayer() {
		return null;
	}

	/**
	 * Override in subclasses. Default returns null.
	 */
	public Mover createMover() {
		return null;
	}

	/**
	 * Returns a script interpreter for the given object.
	 * Override in subclasses. Default returns null.
	 */
	public ScriptInterpreter2 wrap(Object obj) {
		return null;
	}

	/**
	 * Called when a network packet is received. Override in subclasses.
	 * Default does nothing.
	 */
	public void handleEvent(Packet packet) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void draw(GameCanvas canvas) {
	}

	@Override
	public void update() {
	}

	@Override
	public void drawOverlay(GameCanvas canvas) {
	}

	@Override
	public BaseScreen getRootScreen() {
		return null;
	}

	@Override
	public final void destroyApp() {
		// Clearing running ends the game loop after its current frame, and the loop then calls
		// shutdown.
		running = false;
		NetTask.closeConnection();
	}

	@Override
	public final void pauseApp() {
		if (gameThread != null) {
			gameThread.pause();
		}
	}

	/**
	 * Called after the game thread is created and before the game loop
	 * starts. Override in subclasses to initialize application-specific
	 * systems.
	 */
	public void onInit() {
	}

	@Override
	public final void startApp() {
		if (gameThread != null) {
			gameThread.resume();
		}
		// A new loop starts only when none is running. running is set before the thread starts so
		// that the loop's while condition holds.
		if (!running) {
			running = true;
			gameThread = new GameThread(this);
			onInit();
			// Reading the device ID needs the phone-state permission. A null or empty ID is not
			// published.
			TelephonyManager tm = (TelephonyManager) GameActivity.instance
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceID = tm.getDeviceId();
			if (deviceID != null && deviceID.length() > 0) {
				ScriptInterpreter2.putObject("varClientSerial",
						deviceID);
			}

			sessionManager = ScreenManager.getInstance(this);
			sessionManager.showScreen(gameThread);
			loopThread = new Thread(gameThread);
			loopThread.start();
			// Each start runs the loader's worker again; it loops while running is true.
			new Thread(GameThread.asyncLoader).start();
			// onStart runs on this thread while the loop thread may already be in its first frame.
			onStart();
		}
	}
}
