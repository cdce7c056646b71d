/*
 * Keeps a name-keyed store of loaded sprites, sprite sheets and sections, with lists of the hosts
 * and sheets that use each name. request either queues a ready callback for a stored, complete
 * entry or parks the host as a waiter and prefetches the asset. register and registerBytes store
 * entries and turn waiters into listeners, and sheets collect their frames this way until
 * complete. Ready callbacks wait in a queue until drainCallbacks delivers them. release and unload
 * drop users and remove entries unless load pinned them. With GL rendering on, storing and
 * removing also create and free per-frame textures under derived keys.
 */
package com.tordetix.cache;

import com.tordetix.droid.atlas.TextureCache;
import com.tordetix.cache2.GameConfig;
import com.tordetix.game.loop.GameThread;
import com.tordetix.a.resource.Section;
import com.tordetix.a.resource.Sprite;
import com.tordetix.a.resource.SpriteSheet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.game.ui.GameView;

public final class ResourceCache {
    /**
     * Maps a name to a Sprite, SpriteSheet or Section; isLoaded and request test this table.
     */
    private static Hashtable resources = new Hashtable();
    /**
     * Maps a name to the hosts or sheets waiting for it to be registered; an entry lives only from
     * the first waiter until resolveWaiters.
     */
    private static Hashtable waiters = new Hashtable();
    /**
     * Maps a name to the hosts or sheets currently using it; release drops the entry once this
     * list is empty.
     */
    private static Hashtable listeners = new Hashtable();
    /**
     * Pending {host, name, data} triples for drainCallbacks.
     */
    private static Vector callbacks = new Vector();
    /**
     * Names whose unforced release was postponed; addListener takes a name off again when it gets
     * a new user.
     */
    private static Hashtable deferred = new Hashtable();
    /**
     * Names cached by load; non-forced release, unload and unlinkGroup keep their stored entries.
     */
    private static Hashtable pinned = new Hashtable();
    /**
     * Names passed to request with its pinned flag. Only isRetained and unretain use this table,
     * and reset does not replace it.
     */
    private static Hashtable retained = new Hashtable();

    public static void flushDeferred() {
        synchronized(deferred) {
            // Each deferred name gets a forced release with a null host, which removes the entry
            // once no other holder remains.
            for (Enumeration enumeration = deferred.keys(); enumeration.hasMoreElements(); release(null, (String)enumeration.nextElement(), true)) {}
            deferred.clear();
        }
    }

    private static void queueCallback(ComponentHost host, String name, Object data) {
        callbacks.addElement(new Object[] { host, name, data });
    }

    /**
     * A missing name, or a sheet still missing frames, parks the host as a waiter. Otherwise the
     * host becomes a listener and its callback is queued rather than delivered, so it arrives at
     * the next drainCallbacks.
     */
    public static void request(ComponentHost host, String name, boolean pinned) {
        Object cached = resources.get(name);

        if (pinned) retained.put(name, name);

        if (cached == null || (cached instanceof SpriteSheet && !((SpriteSheet)cached).isComplete())) {
            addWaiter(host, name);
        } else {
            addListener(host, name);
            queueCallback(host, name, cached);
        }
    }

    /**
     * Removes the sheet from the holder list of each of its frame names. A frame left with no
     * holders loses its listener entry and, unless pinned, its stored entry, and the texture of
     * frame i is freed under the name at index i.
     */
    private static void unlinkGroup(SpriteSheet sheet) {
        String[] names = sheet.getFrameNames();

        for (int i = 0; i < names.length; i++) {
            Vector holders = (Vector)listeners.get(names[i]);

            if (holders != null) {
                for (int j = 0; j < holders.size(); j++) {
                    if (holders.elementAt(j) == sheet) {
                        holders.removeElementAt(j);
                        j--;
                    }
                }
            }

            if (holders == null || holders.size() == 0) {
                listeners.remove(names[i]);

                if (pinned.get(names[i]) == null) {
                    resources.remove(names[i]);
                    if (GameView.useGL) reportRemoval(names[i], sheet.getFrame(i));
                }
            }
        }
    }

    private static void addListener(Object host, String name) {
        Vector holders = (Vector)listeners.get(name);
        // The first holder starts the name's listener list.
        if (holders == null) {
            holders = new Vector();
            listeners.put(name, holders);
        }
        holders.addElement(host);
        // A new user cancels any postponed release of the name.
        deferred.remove(name);
    }

    public static boolean isRetained(String name) {
        return retained.get(name) != null;
    }

    /**
     * The three overloads behave alike: store the object, create GL textures, then hand the object
     * to everyone waiting on or listening to the name.
     */
    public static void register(String name, Section section) {
        resources.put(name, section);
        if (GameView.useGL) announce(name, section);
        resolveWaiters(name, section);
    }

    public static void register(String name, Sprite sprite) {
        resources.put(name, sprite);
        if (GameView.useGL) announce(name, sprite);
        resolveWaiters(name, sprite);
    }

    public static void register(String name, SpriteSheet sheet) {
        resources.put(name, sheet);
        if (GameView.useGL) announce(name, sheet);
        resolveWaiters(name, sheet);
    }

    /**
     * Texture keys derive from the name. A loaded sheet "hero" with two frames gets "hero_0.pip"
     * and "hero_1.pip", and layer 1 frame 2 of section "map" gets "map_1_2.pip". reportRemoval
     * builds the same keys.
     */
    private static void announce(String name, Object object) {
        if (object instanceof Sprite) {
            ((Sprite)object).initRenderer("misc", name);
        } else if (object instanceof SpriteSheet) {
            SpriteSheet sheet = (SpriteSheet)object;
            // A sheet not yet marked loaded creates no textures here.
            if (sheet.loaded) {
                String[] names = sheet.getFrameNames();
                for (int i = 0; i < names.length; i++) {
                    sheet.getFrame(i).initRenderer("role", name + "_" + i + ".pip");
                }
            }
        } else if (object instanceof Section) {
            Section section = (Section)object;
            for (int i = 0; i < section.layers.length; i++) {
                String[] names = section.layers[i].owner.getFrameNames();
                for (int j = 0; j < names.length; j++) {
                    section.layers[i].owner.getFrame(j).initRenderer("role", name + "_" + i + "_" + j + ".pip");
                }
            }
        }
    }

    /**
     * The listener list is dropped even when a pin keeps the entry stored; force overrides the
     * pin.
     */
    public static void unload(String name, boolean force) {
        Object cached = resources.get(name);
        if (cached == null) return;

        listeners.remove(name);

        if (pinned.get(name) == null || force) {
            resources.remove(name);
            if (GameView.useGL) reportRemoval(name, cached);

            // A sheet not marked loaded also gives up its hold on its frames.
            if (cached instanceof SpriteSheet && !((SpriteSheet)cached).loaded) {
                unlinkGroup((SpriteSheet)cached);
            }
        }
    }

    /**
     * The sheet's format is set to its own name. resolveWaiters uses that name to serve the
     * sheet's requesters once its last frame arrives, and AnimatedSprite.detach uses it to release
     * the sheet.
     */
    public static void registerBytes(String name, byte[] data) {
        SpriteSheet sheet = null;

        if (GameConfig.isHighResolution()) {
            if (GameConfig.doubleScale) {
                sheet = new SpriteSheet(data, (byte)0);
            } else {
                sheet = new SpriteSheet(data);
            }
        } else {
            sheet = new SpriteSheet(data);
        }

        sheet.format = name;
        resources.put(name, sheet);
        if (GameView.useGL) announce(name, sheet);

        // Each unbound frame is either taken from the store at once or waited on, with the sheet
        // itself as the requester.
        String[] frames = sheet.getUnboundNames();

        for (int i = 0; i < frames.length; i++) {
            Object cached = resources.get(frames[i]);
            if (cached == null) {
                addWaiter(sheet, frames[i]);
            } else {
                addListener(sheet, frames[i]);
                sheet.setFrame(frames[i], (Sprite)cached);
            }
        }

        // If a frame is still missing, the sheet's requesters are served later by resolveWaiters
        // when that frame is registered.
        if (sheet.isComplete()) {
            resolveWaiters(name, sheet);
        }
    }

    /**
     * Loads synchronously and recurses for a sheet's frames with the same cache flag. Unlike
     * register, it serves no waiters and queues no callbacks.
     */
    public static Object load(String name, boolean cache) {
        Object cached = resources.get(name);
        if (cached != null) return cached;

        byte[] data = GameThread.assetLoader.load(name);

        // Type 1 builds a sheet and loads every frame by name. Only the double-scale branch for
        // unavailable names skips the reportEvent and logEvent calls around each frame.
        switch (GameThread.assetLoader.typeOf(name)) {
            case 1:
                if (GameConfig.isHighResolution()) {
                    if (GameConfig.isUnavailable(name)) {
                        if (GameConfig.doubleScale) {
                            SpriteSheet sheet = new SpriteSheet(data, (byte)0);
                            sheet.format = name;
                            String[] names = sheet.getFrameNames();
                            for (int i = 0; i < names.length; i++) {
                                sheet.setFrame(names[i], (Sprite)load(names[i], cache));
                            }
                            cached = sheet;
                        } else {
                            SpriteSheet sheet = new SpriteSheet(data);
                            sheet.format = name;
                            String[] names = sheet.getFrameNames();
                            for (int i = 0; i < names.length; i++) {
                                GameConfig.reportEvent(names[i]);
                                sheet.setFrame(names[i], (Sprite)load(names[i], cache));
                                GameConfig.logEvent(names[i]);
                            }
                            cached = sheet;
                        }
                    } else {
                        SpriteSheet sheet = new SpriteSheet(data);
                        sheet.format = name;
                        String[] names = sheet.getFrameNames();
                        for (int i = 0; i < names.length; i++) {
                            GameConfig.reportEvent(names[i]);
                            sheet.setFrame(names[i], (Sprite)load(names[i], cache));
                            GameConfig.logEvent(names[i]);
                        }
                        cached = sheet;
                    }
                } else {
                    SpriteSheet sheet = new SpriteSheet(data);
                    sheet.format = name;
                    String[] names = sheet.getFrameNames();
                    for (int i = 0; i < names.length; i++) {
                        GameConfig.reportEvent(names[i]);
                        sheet.setFrame(names[i], (Sprite)load(names[i], cache));
                        GameConfig.logEvent(names[i]);
                    }
                    cached = sheet;
                }
                break;

            // A failed sprite decode leaves cached null, so load returns null and caches nothing.
            case 2:
            case 4:
            case 8:
                try {
                    if (GameConfig.isHighResolution()) {
                        if (GameConfig.isUnavailable(name)) {
                            if (GameConfig.doubleScale) cached = new Sprite(data, (byte)0);
                            else cached = new Sprite(data, name);
                        } else {
                            cached = new Sprite(data, name);
                        }
                    } else {
                        cached = new Sprite(data, name);
                    }
                } catch (Exception ex) {}
                break;

            case 6:
                try {
                    cached = SpriteSheet.load(name, data);
                } catch (Exception ex) {}
                break;

            // The section is returned even when its load throws, possibly only partly filled.
            case 5:
                Section section = new Section();
                try {
                    section.load(name, data);
                    cached = section;
                } catch (Exception ex) {
                    cached = section;
                }
                break;
        }

        // Also reached for any type code not handled above.
        if (cached == null) return null;

        // cache pins the name, so non-forced release and unload keep the entry.
        if (cache) {
            resources.put(name, cached);
            if (GameView.useGL) announce(name, cached);
            pinned.put(name, name);
        }

        return cached;
    }

    public static void reset() {
        // Textures are freed before the tables are replaced.
        if (GameView.useGL) {
            for (Enumeration enumeration = resources.keys(); enumeration.hasMoreElements();) {
                String key = (String)enumeration.nextElement();
                reportRemoval(key, resources.get(key));
            }
        }

        resources = new Hashtable();
        waiters = new Hashtable();
        listeners = new Hashtable();
        callbacks = new Vector();
        deferred = new Hashtable();
        pinned = new Hashtable();
    }

    /**
     * Every occurrence of host is removed; while other holders remain, nothing else happens.
     */
    public static void release(ComponentHost host, String name, boolean force) {
        Object cached = resources.get(name);
        if (cached == null) return;

        Vector holders = (Vector)listeners.get(name);

        if (holders != null) {
            for (int i = 0; i < holders.size(); i++) {
                if (holders.elementAt(i) == host) {
                    holders.removeElementAt(i);
                    i--;
                }
            }
        }

        if (holders == null || holders.size() == 0) {
            listeners.remove(name);
        } else {
            return;
        }

        // An already deferred name is left for flushDeferred, whose release is forced.
        if (!force && deferred.containsKey(name)) return;

        // Outside game mode 2 an unforced release is postponed until flushDeferred
        if (force || GameConfig.gameMode == 2) {
            if (pinned.get(name) == null) {
                resources.remove(name);
                if (GameView.useGL) reportRemoval(name, cached);

                if (cached instanceof SpriteSheet && !((SpriteSheet)cached).loaded) {
                    unlinkGroup((SpriteSheet)cached);
                }
            }
        } else {
            deferred.put(name, name);
        }
    }

    /**
     * Only the first waiter for a name triggers a prefetch; later requesters join the same list
     * until resolveWaiters clears it.
     */
    private static void addWaiter(Object requester, String name) {
        Vector requesters = (Vector)waiters.get(name);
        if (requesters == null) {
            requesters = new Vector();
            waiters.put(name, requesters);
            requesters.addElement(requester);
            GameThread.assetLoader.prefetch(name);
        } else {
            requesters.addElement(requester);
        }
    }

    public static void unretain(String name) {
        retained.remove(name);
    }

    private static void reportRemoval(String name, Object object) {
        if (object instanceof Sprite) {
            TextureCache.releaseEntry("misc", name);
        } else if (object instanceof SpriteSheet) {
            SpriteSheet sheet = (SpriteSheet)object;
            if (sheet.loaded) {
                String[] names = sheet.getFrameNames();
                for (int i = 0; i < names.length; i++) {
                    TextureCache.releaseEntry("role", name + "_" + i + ".pip");
                }
            }
        } else if (object instanceof Section) {
            Section section = (Section)object;
            for (int i = 0; i < section.layers.length; i++) {
                String[] names = section.layers[i].owner.getFrameNames();
                for (int j = 0; j < names.length; j++) {
                    TextureCache.releaseEntry("role", name + "_" + i + "_" + j + ".pip");
                }
            }
        }
    }

    /**
     * The queue is copied and emptied under its lock, then hosts are called outside the lock, so
     * callbacks queued during delivery wait for the next drain.
     */
    public static void drainCallbacks() {
        Object[][] items;
        synchronized (callbacks) {
            items = new Object[callbacks.size()][];
            callbacks.copyInto(items);
            callbacks.removeAllElements();
        }

        for (int i = 0; i < items.length; i++) {
            ((ComponentHost)items[i][0]).onResourceReady((String)items[i][1], items[i][2]);
        }
    }

    /**
     * Unforced, so a pinned entry stays stored.
     */
    public static void evict(String name) {
        unload(name, false);
    }

    /**
     * Waiters join the listener list, then every listener, old or new, is notified. Hosts get a
     * queued callback, and sheets get the object set as a frame, so the data must be a Sprite.
     */
    private static void resolveWaiters(String name, Object data) {
        Vector requesters = (Vector)waiters.get(name);

        if (requesters != null) {
            waiters.remove(name);

            Vector listenerList = (Vector)listeners.get(name);

            if (listenerList == null) {
                listenerList = new Vector();
                listeners.put(name, listenerList);
            }

            for (int i = 0; i < requesters.size(); i++) {
                listenerList.addElement(requesters.elementAt(i));
            }

            for (int j = 0; j < listenerList.size(); j++) {
                Object requester = listenerList.elementAt(j);

                if (requester instanceof ComponentHost) {
                    queueCallback((ComponentHost)requester, name, data);
                } else {
                    SpriteSheet sheet = (SpriteSheet)requester;
                    sheet.setFrame(name, (Sprite)data);
                    // A sheet completed by this frame serves its own requesters by recursing on
                    // its format name: sheet "hero" waiting on frame "hero_a" is served when
                    // register("hero_a", sprite) runs.
                    if (sheet.isComplete()) {
                        resolveWaiters(sheet.format, sheet);
                    }
                }
            }
        }
    }

    public static boolean isLoaded(String name) {
        return resources.containsKey(name);
    }
}
