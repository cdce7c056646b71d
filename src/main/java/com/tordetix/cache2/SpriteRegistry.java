/*
 * Tracks live sprites in activeSprites and by serial in spritesById, and registerSprite and
 * removeSprite keep the two in step. queueSprite defers removal: updateSprites removes queued
 * sprites once they are no longer busy, keeps busy ones queued, then ticks every active sprite.
 * removeSprite detaches a sprite from its parent and its children before clearing its transient
 * state.
 */
package com.tordetix.cache2;

import com.tordetix.gui.widget.Actor;

import java.util.Hashtable;
import java.util.Vector;

public class SpriteRegistry {

	public static Vector activeSprites = new Vector();
	public static Vector pendingSprites = new Vector();
	public static Hashtable spritesById = new Hashtable();

	public static Actor findById(int serial) {
		return (Actor) spritesById.get(new Integer(serial));
	}

	public static void clearAll() {
		spritesById.clear();
		activeSprites.removeAllElements();
	}

	public static void queueSprite(Actor sprite) {
		if (sprite != null) {
			pendingSprites.addElement(sprite);
		}
	}

	public static void updateSprites() {
		int pendingCount = pendingSprites.size();

		if (pendingCount != 0) {
			// Partition pending sprites into ready and not-ready sets
			Vector readySprites = new Vector();
			Vector waitingSprites = new Vector();

			for (int i = 0; i < pendingCount; i++) {
				Actor sprite = (Actor) pendingSprites.elementAt(i);

				if (!sprite.isBusy()) {
					readySprites.addElement(sprite);
				} else {
					waitingSprites.addElement(sprite);
				}
			}

			// Remove all ready sprites
			int readyCount = readySprites.size();

			for (int i = 0; i < readyCount; i++) {
				removeSprite((Actor) readySprites.elementAt(i));
			}

			// Busy sprites stay queued and are checked again on the next call.
			pendingSprites = waitingSprites;
		}

		// Tick all active sprites
		int activeCount = activeSprites.size();

		// activeCount is read once, so a sprite registered during a tick is first ticked on the
		// next call.
		for (int i = 0; i < activeCount; i++) {
			((Actor) activeSprites.elementAt(i)).tick();
		}
	}

	public static void removeSprite(Actor sprite) {
		if (sprite != null) {
			if (sprite.parent != null) {
				sprite.parent.removeChild(sprite);
			}

			sprite.removeAllChildren();
			activeSprites.removeElement(sprite);
			spritesById.remove(new Integer(sprite.getSerial()));
			Actor.emptyBytes();
			sprite.clearTransient();
		}
	}

	public static void registerSprite(Actor sprite) {
		Integer key = new Integer(sprite.getSerial());

		// A serial that is already registered is ignored, even when it comes from a different
		// Actor object.
		if (!spritesById.containsKey(key)) {
			activeSprites.addElement(sprite);
			spritesById.put(key, sprite);
		}
	}
}
