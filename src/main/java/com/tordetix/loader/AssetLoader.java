/*
 * Finds resource bytes and routes them to the right loader. load tries the saved copy (when
 * enabled) and then the packed class-path file. prefetch decodes what exists locally; otherwise it
 * records the name and asks the server for it. saveResource, fed by packet 101 through handle,
 * stores the copy, decodes it only if it was awaited, and also passes it to the map loader when
 * that loader asked for it. loadIndex must run before copies can be found, and flush writes the
 * index back.
 */
package com.tordetix.loader;

import com.tordetix.cache.ResourceCache;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.map.MapLoader;
import com.tordetix.net.Packet;
import com.tordetix.util.PacketSender;

import java.util.Hashtable;

/**
 * The resource-file store held in GameThread.assetLoader. Files the server sends (packet 101 for
 * resources, 610 for map files) are kept as record-store copies with their version, and a copy is
 * read before the file of the same name packed with the app (a class-path resource).
 */
public final class AssetLoader {
	/** Record-store copies and their index, in stores "res1".."res8" and "resinfo". */
	private RmsCache copies;
	/** While false, copies are neither read nor written. */
	private boolean enabled;
	/** Names asked from the server and not yet received. */
	private Hashtable requested;

	public AssetLoader() {
		copies = new RmsCache((byte) 8, 1 << 20, "res", true);
		enabled = true;
		requested = new Hashtable();
	}

	/** Reads the index of the saved copies; called once at start. */
	public final void loadIndex() {
		copies.load();
	}

	/** The saved copy of name, else the packed file, else null. */
	public final byte[] load(String name) {
		// When disabled, the saved copies are skipped and only the packed file is tried.
		byte[] data = enabled ? copies.get(name) : null;
		if (data == null) {
			data = ResourceReader.readResource(name);
		}
		return data;
	}

	/**
	 * The kind of resource by its name: 1 sprite sheet (.ctn), 2/4/8 image (.pip, .png, .ldf), 6
	 * packed sheet (.anp), and 5 Section for any other name.
	 */
	public final int typeOf(String name) {
		if (name.endsWith(".ctn")) {
			return 1;
		} else if (name.endsWith(".pip")) {
			return 2;
		} else if (name.endsWith(".png")) {
			return 4;
		} else if (name.endsWith(".ldf")) {
			return 8;
		} else if (name.endsWith(".anp")) {
			return 6;
		}
		return 5;
	}

	/**
	 * Starts loading name into ResourceCache (a map package into the root screen): from the local
	 * bytes when there are any, else the name is asked from the server and the load starts when
	 * packet 101 brings it.
	 */
	public final void prefetch(String name) {
		byte[] data = load(name);
		if (data == null) {
			// The Hashtable is used only as a set, with the name as both key and value.
			requested.put(name, name);
			PacketSender.sendText(name);
		} else {
			decode(name, data);
		}
	}

	private void decode(String name, byte[] data) {
		// A map package goes to the root screen, whose stage the loader's request 6 builds.
		if (name.endsWith(".pkg")) {
			GameController.instance.getRootScreen().buffer = data;
			GameThread.asyncLoader.request((byte) 6, name, null);
			return;
		}
		// typeOf always returns one of these cases, so every name reaches some loader.
		switch (typeOf(name)) {
			case 1:
				ResourceCache.registerBytes(name, data);
				break;
			case 2:
			case 4:
			case 8:
				GameThread.asyncLoader.request((byte) 100, name, data);
				break;
			case 6:
				GameThread.asyncLoader.request((byte) 101, name, data);
				break;
			case 5:
				GameThread.asyncLoader.request((byte) 102, name, data);
				break;
		}
	}

	/** Packet 101: a resource and its version. */
	public final void saveResource(String name, int version, byte[] data) {
		if (enabled) {
			// The copy is stored even when nobody asked for the name.
			copies.put(name, data, version);
		}
		// remove returns non-null only the first time, so a second packet for the same name is
		// stored but not decoded again unless it is prefetched again.
		if (requested.remove(name) != null) {
			decode(name, data);
		}
		// The map image the current map loader asked for.
		if (MapLoader.current != null && name.equals(MapLoader.current.asked)) {
			MapLoader.setData(data);
		}
	}

	/** Packet 610: a map file and its version. */
	public final void saveFile(String name, byte[] data, int version) {
		// Only stores the copy; nothing is decoded or delivered.
		if (enabled) {
			copies.put(name, data, version);
		}
	}

	/** Avatar data from the script, saved like a resource named character_skin_action_direction. */
	public final void register(String character, int skin, int action, int direction, byte[] data) {
		// For example, "hero", 2, 5, 1 is stored as "hero_2_5_1" with version 0.
		saveResource(character + "_" + skin + "_" + action + "_" + direction, 0, data);
	}

	/** Saves the resource a packet 101 carries; returns 1 when the packet was one. */
	public final int handle(Packet p) {
		if (p.type != 101) {
			// The packet is left untouched for other handlers.
			return 0;
		}
		String name = p.readString();
		int version = p.readInt();
		byte[] data = p.readByteArray();
		saveResource(name, version, data);
		// Marks the packet as consumed.
		p.done = true;
		return 1;
	}

	/** A copy whose version is not the given one is no longer read. */
	public final void setVersion(String name, int version) {
		// A stored version of 3 checked against 4 is dropped; a stored version of 4 is kept.
		if (copies.getPriority(name) != version) {
			copies.invalidate(name);
		}
	}

	/** The copy of name is no longer read, so the packed file (or the server) is used. */
	public final void remove(String name) {
		// Unconditional, unlike setVersion.
		copies.invalidate(name);
	}

	/** Writes the index of the copies when it changed. */
	public final void flush() {
		copies.save();
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Forgets the names still awaited from the server. */
	public final void reset() {
		// Names cleared here are still saved when they arrive, but they are no longer decoded.
		requested.clear();
	}

	/** Deletes every saved copy. */
	public static void clearCache() {
		AssetLoader loader = GameThread.assetLoader;
		// Works on the global GameThread loader. Reloading afterwards reads the now empty index.
		loader.copies.deleteAll();
		loader.copies.load();
	}
}
