/*
 * An abstract screen that holds the current map data and the MapView built from it, and hands
 * sprite and script work to SpriteRegistry and ScriptSession. enterState swaps in a map: it frees
 * the old view, builds a new one through GameController, copies the map's flags to the player and
 * sends them through PacketSender. reloadState removes the sprites a subclass picks with
 * shouldRemoveSprite, then loads the map chosen by stateId from tileMap and enters it. release
 * tears the map, the view and the registry down.
 */
package com.tordetix.cache2;

import com.tordetix.cache.Pose;
import com.tordetix.cache.ResourceCache;
import com.tordetix.game.loop.GameController;
import com.tordetix.gui.widget.Actor;
import com.tordetix.map.MapView;
import com.tordetix.map.level.MapData;
import com.tordetix.map.level.StageFile;
import com.tordetix.script.MovieInstance;
import com.tordetix.script.ScriptInterpreter;
import com.tordetix.util.HashtableMap;
import com.tordetix.util.KeyValueStore;
import com.tordetix.util.PacketSender;

import javax.game.ui.GameCanvas;

import java.util.Vector;

public abstract class BaseScreen implements Pose {

	private int[] coords;
	public MapView layer;
	public StageFile tileMap;
	public MapData state;
	public int stateId;
	public byte[] buffer;
	public boolean dirty;
	public int[][] grid;
	public int nextState;
	public int prevState;
	public int cursorX;
	public int cursorY;
	public MovieInstance listener;
	private KeyValueStore matrix;
	public static boolean inputLocked = false;
	/** While set, Movers refuse new moves. */
	public static boolean paused;
	/** While set, PathWalkers drop their waypoints. */
	public boolean animating;

	protected BaseScreen() {
		buffer = null;
		dirty = false;
		grid = null;
		// nextState and prevState start at -1, the same value release puts back into nextState.
		nextState = -1;
		prevState = -1;
		matrix = new HashtableMap();
	}

	@Override
	public final KeyValueStore getMatrix() {
		return matrix;
	}

	@Override
	public final void setCoords(int[] coords) {
		this.coords = coords;
	}

	@Override
	public final int[] getCoords() {
		return coords;
	}

	public void paintLayer(GameCanvas canvas, int x, int y) {
	}

	/**
	 * Returning true means reloadState removes every active sprite; a subclass overrides this to
	 * keep some.
	 */
	public boolean shouldRemoveSprite(Actor sprite) {
		return true;
	}

	public final MapData getState() {
		return state;
	}

	// Counts the free steps a width x height box at (x, y) can move in the given direction
	public final static int measureClearRun(int width, int height,
			int direction, int maxLength, int x, int y,
			boolean checkForeground) {
		// Steps are tested one at a time and counting stops at the first blocked strip. With no
		// loaded map data the answer is 0, and a maxLength of zero or less is returned unchanged.
		if (MapView.instance == null || MapView.instance.model == null
				|| MapView.instance.model.mapData == null) {
			return 0;
		}

		// isBlocked gets mask 4 when checkForeground is set and mask 2 otherwise.
		int mask = 2;

		if (checkForeground) {
			mask = 4;
		}

		for (int step = 1; step <= maxLength; step++) {
			boolean blocked = false;

			switch (direction) {
			// Direction 0 tests the one-cell-high strip just after the box's last row; for y 5,
			// height 2 and step 1 that is row 7, so a block there gives 0 free steps.
			case 0:
				blocked = MapView.instance.model.isBlocked(x, y
						+ height - 1 + step, width, 1, (byte) mask);
				break;
			// Direction 1 tests the column after the box's last column, 2 the column before x, and
			// 3 the row before y, each strip as tall or as wide as the box.
			case 1:
				blocked = MapView.instance.model.isBlocked(
						x + width - 1 + step, y, 1, height, (byte) mask);
				break;
			case 2:
				blocked = MapView.instance.model.isBlocked(x - step,
						y, 1, height, (byte) mask);
				break;
			case 3:
				blocked = MapView.instance.model.isBlocked(x, y
						- step, width, 1, (byte) mask);
				break;
			// A direction outside 0 to 3 reports no room.
			default:
				return 0;
			}

			if (blocked) {
				// The steps before this one passed, so a block at step 3 gives 2.
				return step - 1;
			}
		}

		return maxLength;
	}

	public abstract void update();

	/**
	 * layerData must not be null because its flags are read, and GameController.instance must
	 * exist.
	 */
	public final void enterState(MapData layerData) {
		state = layerData;

		if (this.layer != null) {
			this.layer.releaseResources();
		}

		layer = GameController.instance.createMapView(this.state);

		if (GameController.instance.getPlayer() != null) {
			GameController.instance.getPlayer().setFlags(this.state.flags);
		}

		PacketSender.sendCode(state.flags);
	}

	public void release() {
		tileMap = null;
		nextState = -1;
		state = null;

		if (layer != null) {
			layer.releaseResources();
		}

		// layer is cleared after its release, so the next enterState does not release it again.
		layer = null;
		// Empties the active list and the id table; pendingSprites keeps its entries.
		SpriteRegistry.clearAll();
	}

	public void refresh() {
		SpriteRegistry.updateSprites();
		ScriptSession.flush();
	}

	/**
	 * listener must be set before this call. The export receives three ints: a heap handle for
	 * this screen, the constant 14030 and a heap handle for the request.
	 */
	public final synchronized void postCommand(Object request) {
		synchronized (listener) {
			int[] stack = new int[3];
			stack[0] = ScriptInterpreter.addHeapObject(this);
			stack[1] = 14030;
			stack[2] = ScriptInterpreter.addHeapObject(request);
			listener.engine.callExport("GameCommand", stack);
		}
	}

	public void reloadState() {
		try {
			Vector toRemove = new Vector();

			// Matches are collected first, so removeSprite does not shift activeSprites during the
			// scan. Sprites for which shouldRemoveSprite returns true are the ones removed.
			for (int i = 0; i < SpriteRegistry.activeSprites.size(); i++) {
				Actor sprite = (Actor) SpriteRegistry.activeSprites.elementAt(i);

				if (shouldRemoveSprite(sprite)) {
					toRemove.addElement(sprite);
				}
			}

			for (int i = 0; i < toRemove.size(); i++) {
				SpriteRegistry.removeSprite((Actor) toRemove.elementAt(i));
			}

			// In gameMode 1, deferred resources are flushed before the next map loads.
			if (GameConfig.gameMode == 1) {
				ResourceCache.flushDeferred();
			}

			// Only the low four bits of stateId choose the map, so a stateId of 0x23 loads map 3.
			// tileMap must be set again before each call because it is cleared below.
			state = tileMap.loadMap(stateId & 15);
			enterState(state);
			tileMap = null;
			state.owner = null;
			grid = null;
		} catch (Exception e) {
			// An exception is printed and not rethrown, and the steps already done stay in place.
			e.printStackTrace();
		}
	}
}
