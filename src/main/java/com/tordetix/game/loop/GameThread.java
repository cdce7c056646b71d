package com.tordetix.game.loop;

import com.tordetix.cache2.BaseScreen;
import com.tordetix.cache2.CommandQueue;
import com.tordetix.cache2.ScriptSession;
import com.tordetix.cache2.GameConfig;
import com.tordetix.cache2.GameTimer;
import com.tordetix.droid.GameActivity;
import com.tordetix.droid.atlas.TextureCache;
import com.tordetix.loader.AssetLoader;
import com.tordetix.loader.AsyncLoader;
import com.tordetix.map.MapView;
import com.tordetix.midi.event.EventSequence;
import com.tordetix.net.Connection;
import com.tordetix.net.NetTask;
import com.tordetix.script.ResourceCache;
import com.tordetix.script.ScriptInterpreter2;
import com.tordetix.ui.UiManager;
import com.tordetix.util.KeyState;
import com.tordetix.util.TextPainter;

import javax.game.ui.GameCanvas;

public final class GameThread extends javax.game.ui.GameView implements Runnable {

	private static boolean frameReady;
	public static long lastUpdateTime;
	public static long lastRenderTime;
	public static AssetLoader assetLoader = new AssetLoader();
	public static AsyncLoader asyncLoader = new AsyncLoader();

	public static int[] frameTimes = new int[1000];
	public static int frameIndex = 0;
	public static int frameTimeSum = 0;
	public static boolean pendingTimeSample = false;
	public static boolean sampleEnabled = false;

	public static boolean resetRequested = false;
	public static int resetMode = 0;

	/** Key sequence that toggles debug mode and the network flag. */
	public static final int[] cheatCodes = { 4, 3, 2, 1, 49, 50, 51 };
	public static int cheatIndex = 0;

	/** Game view reference. */
	private GameView host;

	public static boolean rendering = false;

	public static String lastError;

	public static int cheatStateS = 0;
	public static int cheatStateT = 0;
	public static boolean debugMode;
	public static boolean paused = false;
	
	public static GameThread instance;
	public static int frameCounter;

	/**
	 * The reset is applied at the start of the next frame, which skips the logic update. Level 0
	 * also releases the script resource cache.
	 */
	public static void requestReset(int level) {
		resetRequested = true;
		resetMode = level;
	}

	/**
	 * Adds a frame time to the rolling window and updates the average,
	 * capped at twice the target frame time.
	 */
	private static void recordFrameTime(int frameTimeMs) {
		// Samples below frameInterval or above three times frameInterval are dropped. After each call the
		// sum covers every slot except frameTimes[frameIndex], which the next call fills and adds
		// first. With frameInterval 50 and all slots at 50, the average is 49950 / 1000 = 49, capped
		// at 100.
		if (frameTimeMs <= GameConfig.frameInterval * 3
				&& frameTimeMs >= GameConfig.frameInterval) {
			frameTimes[frameIndex] = frameTimeMs;
			frameTimeSum += frameTimes[frameIndex];
			if (++frameIndex >= 1000) {
				frameIndex = 0;
			}

			frameTimeSum -= frameTimes[frameIndex];
			GameConfig.averageFrameTime = frameTimeSum / 1000;
			if (GameConfig.averageFrameTime > (GameConfig.frameInterval * 2)) {
				GameConfig.averageFrameTime = (GameConfig.frameInterval * 2);
			}
		}
	}

	private static void resetFrameTimes() {
		try {
			frameTimeSum = 0;
			frameCounter = 0;
			for (int i = 0; i < frameTimes.length; i++) {
				frameTimes[i] = GameConfig.frameInterval;
				frameTimeSum += GameConfig.frameInterval;
			}
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
	}

	/** Pointer event: queued for the UI and posted as command 8. */
	@Override
	protected final void onTouchMove(int motionX, int motionY) {
		super.onTouchMove(motionX, motionY);
		EventSequence events = UiManager.getInstance().getEventQueue();
		if (ResourceCache.hasStreamingData()) {
			events.addEvent(176, motionX, motionY);
		} else {
			events.clear();
		}

		// Pending pointer slots pack y << 15 | x, so x must stay below 32768, and the loop marks a
		// consumed slot as Integer.MIN_VALUE. Commands pack x << 16 | y: x 10 and y 20 give 655370
		// in the slot and 655380 in the command.
		KeyState.touchMovePos = motionX;
		KeyState.touchMovePos = motionY << 15 | motionX;
		CommandQueue.post(8, motionX << 16 | motionY);
	}

	/** Key pressed: records the key state and tracks the key sequence. */
	@Override
	protected final void onKeyDown(int keyCode) {
		super.onKeyDown(keyCode);
		EventSequence events = UiManager.getInstance()
				.getEventQueue();
		if (ResourceCache.hasStreamingData()) {
			events.addEvent(9,
					KeyState.resolveKey(Math.abs(keyCode)), -1);
		} else {
			events.clear();
		}
		int absKeyCode = Math.abs(keyCode);

		int keyIndex = KeyState.resolveKey(absKeyCode);
		if (keyIndex >= 0) {
			// Each key index has two bits: the low bit means pressed since the last frame and the
			// high bit means held. Index 3 sets 0xC0. Indices above 31 wrap, because long shifts
			// use only six bits.
			KeyState.pendingBits |= 3L << (keyIndex << 1);
		}

		// Keys match by absolute value, and a mismatch restarts at 0 even if the key equals the
		// first code. After six matches debugMode flips; the seventh flips it back and toggles
		// Connection.logPackets.
		if (absKeyCode == this.cheatCodes[this.cheatIndex]) {
			this.cheatIndex++;
			if (this.cheatIndex >= this.cheatCodes.length - 1) {
				debugMode = !debugMode;
				ScriptInterpreter2.putObject("varDebugModel",
						new Integer(
								debugMode ? 1 : 0));
			}
			if (this.cheatIndex >= this.cheatCodes.length) {
				this.cheatIndex = 0;
				Connection.logPackets = Connection.logPackets ? false : true;
			}
		} else {
			this.cheatIndex = 0;
		}
	}

	/** Pointer event: queued for the UI and posted as command 6. */
	@Override
	protected final void onTouchDown(int motionX, int motionY) {
		super.onTouchDown(motionX, motionY);
		EventSequence events = UiManager.getInstance()
				.getEventQueue();
		if (ResourceCache.hasStreamingData()) {
			events.addEvent(144, motionX, motionY);
		} else {
			events.clear();
		}
		KeyState.touchDownPos = motionX;
		KeyState.touchDownPos = motionY << 15 | motionX;
		CommandQueue.post(6, motionX << 16 | motionY);
	}

	/** Key released: clears the key's held bit. */
	@Override
	protected final void onKeyUp(int keyCode) {
		super.onKeyUp(keyCode);
		EventSequence events = UiManager.getInstance()
				.getEventQueue();
		if (ResourceCache.hasStreamingData()) {
			events.addEvent(10,
					KeyState.resolveKey(Math.abs(keyCode)), -1);
		} else {
			events.clear();
		}
		int keyIndex = KeyState.resolveKey(Math.abs(keyCode));
		if (keyIndex >= 0) {
			// Only the held bit is cleared here, and the pressed bit stays until the next frame's
			// mask.
			KeyState.pendingBits &= ~(2L << (keyIndex << 1));
		}
	}

	/** Pointer event: queued for the UI and posted as command 7. */
	@Override
	protected final void onTouchUp(int motionX, int motionY) {
		super.onTouchUp(motionX, motionY);
		EventSequence events = UiManager.getInstance()
				.getEventQueue();
		if (ResourceCache.hasStreamingData()) {
			events.addEvent(160, motionX, motionY);
		} else {
			events.clear();
		}
		KeyState.touchUpPos = motionX;
		KeyState.touchUpPos = motionY << 15 | motionX;
		CommandQueue.post(7, motionX << 16 | motionY);
	}

	/** Store references and initialize view. */
	public GameThread(GameView host) {
		this.host = host;
		instance = this;
		MapView.viewWidth = GameActivity.screenWidth;
		MapView.viewHeight = getHeight();

		// On these widths a short reported height is replaced by a fixed one; for example, 320
		// wide and under 200 high becomes 240.
		if (MapView.viewWidth == 320) {
			if (MapView.viewHeight < 200) {
				MapView.viewHeight = 240;
			}
		} else if (MapView.viewWidth == 240) {
			if (MapView.viewHeight < 280) {
				MapView.viewHeight = 320;
			}
		} else if (MapView.viewWidth == 176) {
			if (MapView.viewHeight < 192) {
				MapView.viewHeight = 208;
			}
		}
		MapView.scaledWidth = MapView.viewWidth;
		MapView.scaledHeight = MapView.viewHeight;
		resetFrameTimes();
	}

	/** Paints one frame. */
	@Override
	protected final void drawScene(GameCanvas graphics) {
		try {
			TextPainter.canvas = graphics;
			if (GameConfig.isHighResolution()) {
				graphics.setFont(TextPainter.largeFont);
			} else {
				graphics.setFont(TextPainter.smallFont);
			}

			UiManager.getInstance().setGraphics(graphics);

			// Clear the canvas before any drawing.
			graphics.setColor(0);
			graphics.fillRect(0, 0, MapView.viewWidth,
					MapView.viewHeight);

			// Draw game content via host interface
			host.draw(graphics);

			// Paint the root screen layer
			BaseScreen root = host.getRootScreen();
			if (root != null) {
				root.paintLayer(graphics, 0, 99);
			}

		} catch (Throwable _ex) {
			// Any failure ends this frame's drawing and is kept in lastError, and the finally
			// block still runs drawOverlay.
			lastError = _ex.toString();
			return;
		} finally {

			// Allow host to draw overlays after the root screen
			host.drawOverlay(graphics);
		}
	}

	public final void run() {
		long frameStart;
		long elapsed;
		long sleepTime;

		frameStart = System.currentTimeMillis();
		while (GameController.running) {

			long curTime = GameTimer.readClock();

			// The loop continues only while GameTimer.initialized is false.
			GameController.running = !GameTimer.initialized;

			try {

				// Frame start time
				frameStart = System.currentTimeMillis();

				frameReady = true;

				// Check for pending reset
				if (resetRequested) {
					// Reset all subsystems to pristine state
					asyncLoader.clearAll();
					assetLoader.reset();
					if (resetMode == 0) {
						com.tordetix.cache.ResourceCache.reset();
						ResourceCache.releaseAll();
					} else {
						// Other modes: only reset the cache
						com.tordetix.cache.ResourceCache.reset();
					}
					ScriptSession.reset();
					CommandQueue.clear();
					KeyState.reset();

					BaseScreen root = GameController.instance.getRootScreen();
					// The root screen must be non-null when a reset runs.
					root.release();

					int resetStatus = ScriptInterpreter2.getInt("varResetStatus");
					if (resetStatus == 0)
						NetTask.closeConnection();

					if (useGL) {
						TextureCache.releaseGroup("map");
					}

					// resetRequested is cleared only after every release step, and onStart then
					// runs again on this thread.
					resetRequested = false;
					resetFrameTimes();
					
					GameController.instance.onStart();
				} else {
					try {

						// Update frame counter
						if (++frameCounter == Integer.MAX_VALUE) {
							frameCounter = 0;
						}

						pendingTimeSample = false;
						// activeBits snapshots this frame's keys, and the 0xAAAA... mask keeps
						// only the held bits, clearing every pressed bit.
						KeyState.activeBits = KeyState.pendingBits;
						KeyState.pendingBits &= 0xAAAAAAAAAAAAAAAAL;

						com.tordetix.cache.ResourceCache.drainCallbacks();
						ResourceCache.update();

						// Update game logic
						host.update();

						// Process posted commands, then consume pending
						// pointer events
						CommandQueue.process();
						// A non-negative slot holds an unconsumed pointer position, and MIN_VALUE
						// marks it consumed.
						if (KeyState.touchDownPos >> 31 == 0) {
							KeyState.touchDownPos = Integer.MIN_VALUE;
						}
						if (KeyState.touchMovePos >> 31 == 0) {
							KeyState.touchMovePos = Integer.MIN_VALUE;
						}
						if (KeyState.touchUpPos >> 31 == 0) {
							KeyState.touchUpPos = Integer.MIN_VALUE;
						}
					} catch (Exception _ex) {
						_ex.printStackTrace();
					}
				}

				// Measure logic time
				lastUpdateTime = System.currentTimeMillis() - frameStart;

				// Measure render time
				long renderStart = System.currentTimeMillis();

				// Render if we're shown and ready
				if (isShown() && frameReady) {
					render();
					syncFrame();
				}

				lastRenderTime = System.currentTimeMillis() - renderStart;

			} catch (Exception _ex) {
				_ex.printStackTrace();
			} catch (Throwable _ex) {
				rendering = false;

				elapsed = GameTimer.readClock() - curTime;
				// Clock went backwards: restart the measurement
				if (elapsed < 0) {
					curTime = GameTimer.readClock();
					elapsed = 0;
				}

				if (elapsed < GameConfig.frameInterval) {
					sleepTime = GameConfig.frameInterval - elapsed;
				} else {
					sleepTime = 1;
				}

				do {
					try {
						Thread.sleep(sleepTime);
					} catch (Exception _ex2) {
					}

					elapsed = GameTimer.readClock() - curTime;
					sleepTime = GameConfig.frameInterval - elapsed;
				} while (sleepTime > 0);

				// Record actual frame time
				if (pendingTimeSample) {
					recordFrameTime((int) (System.currentTimeMillis() - frameStart));
				}

				// Rethrow the original throwable
				throw _ex;
			}

			rendering = false;

			elapsed = GameTimer.readClock() - curTime;

			// Clock went backwards: restart the measurement
			if (elapsed < 0) {
				curTime = GameTimer.readClock();
				elapsed = 0;
			}

			// This sleeps until frameInterval ms have passed since curTime, or at least 1 ms;
			// frameInterval 50 and a 20 ms frame give 30 ms. The loop repeats if a sleep ends early.
			if (elapsed < GameConfig.frameInterval) {
				sleepTime = GameConfig.frameInterval - elapsed;
			} else {
				sleepTime = 1;
			}

			do {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception _ex) {
				}

				elapsed = GameTimer.readClock() - curTime;
				sleepTime = GameConfig.frameInterval - elapsed;
			} while (sleepTime > 0);

			// Record actual frame time
			if (pendingTimeSample) {
				recordFrameTime((int) (System.currentTimeMillis() - frameStart));
			}
		}

		// This is reached once running is false, either from GameController.destroyApp or from
		// GameTimer.initialized.
		GameController.shutdown();
	}
}
