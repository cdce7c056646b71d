/*
 * Loads compressed .etf script modules into MovieInstance runners, keeps them in an
 * insertion-ordered map keyed by Integer id, and steps them each frame. Data comes from rawData,
 * the asset loader, or later through queueData when it is missing. In that last case load records
 * a LoadStamp, sets loadState to 1 and posts a request, and update stores the data under the id
 * that load already returned. storeEntry first stores every module named in a module's atoms as a
 * type 2 entry, then adds the runner itself. loadCount counts interactive entries and is adjusted
 * wherever an entry is added or removed.
 */
package com.tordetix.script;

import com.tordetix.cache2.CommandQueue;
import com.tordetix.cache2.ScriptSession;
import com.tordetix.cache2.GameConfig;
import com.tordetix.game.loop.GameController;
import com.tordetix.game.loop.GameThread;
import com.tordetix.net.Packet;
import com.tordetix.ui.UiManager;
import com.tordetix.util.Compression;
import com.tordetix.util.IdCounter;
import com.tordetix.util.KeyState;
import com.tordetix.util.OrderedMap;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loads .etf scripts and keeps the running {@link MovieInstance}
 * instances, updating and releasing them.
 */
public final class ResourceCache {

    /**
     * Later entries count as on top: dispatchEvent, update and the top* lookups walk from the end,
     * so the newest runner is seen first.
     */
    public static OrderedMap entries = new OrderedMap();

    /**
     * Maps a path to the LoadStamp of a load still waiting for data; when it empties, dropIfEmpty
     * puts loadState back to -1.
     */
    private static Hashtable pendingLoads = new Hashtable();
    private static Hashtable extraObjects = new Hashtable();
    /**
     * Holds already decompressed bytes, but only for paths listed in GameConfig.settingsMap.
     */
    private static Hashtable rawData = new Hashtable();
    private static IdCounter idCounter = new IdCounter();

    /**
     * Entries with this sourceName are not disposed by releaseAll's first pass.
     */
    private static String currentOwner = null;
    /**
     * Maps a path to compressed bytes delivered by queueData; update consumes it and then clears
     * it.
     */
    private static Hashtable queuedData = new Hashtable();

    /** -1 = idle, 1 = waiting for data of missing files. */
    public static byte loadState = -1;

    /** Number of entries for which isInteractive(true) holds. */
    public static int loadCount;

    /**
     * Returns a fresh id even when the data is missing or storing fails, so the id has a runner
     * only after a successful store. A kind other than 0 or 1 stores nothing.
     */
    public static int load(String path, byte kind) {
        MovieInstance prev = findEntry(path);
        // An earlier ready runner for the same path, the oldest match, is disposed before the new
        // one is made.
        if (prev != null && prev.ready) {
            prev.released = true;
            prev.dispose();
        }

        // Bytes from rawData are already decompressed, so wasPacked stays false for them.
        byte[] data = (byte[]) rawData.get(path);
        int id = idCounter.next();
        boolean wasPacked = false;

        if (data == null) {
            data = GameThread.assetLoader.load(path + ".etf");
            wasPacked = true;
        }

        // Neither source had the data, so the load is parked under the id just drawn.
        if (data == null) {
            pendingLoads.put(path, new LoadStamp(id, System.currentTimeMillis()));
            GameThread.assetLoader.remove(path + ".etf");
            // Only the first missing file while idle posts command 3; later misses while loadState
            // is 1 are recorded but post nothing.
            if (loadState == -1) {
                loadState = 1;
                CommandQueue.post(3, ScriptInterpreter.storeObject(path));
            }
            return id;
        }

        try {
            if (wasPacked) {
                data = Compression.decompress(data);
            }
            switch (kind) {
                case 0: storeEntry(id, path, data, (byte) 0); break;
                case 1: storeEntry(id, path, data, (byte) 1); break;
            }
        } catch (Exception e) {
            // load failures are ignored
        }
        return id;
    }

    public static int loadWithExtra(String nestedPath, Object extra) {
        if (extra != null) {
            extraObjects.put(nestedPath, extra);
        }
        return load(nestedPath, (byte) 1);
    }

    public static MovieInstance entryById(int id) {
        return (MovieInstance) entries.get(new Integer(id));
    }

    /**
     * The first pass disposes everything except currentOwner's runners and type 2 entries. The
     * second pass disposes and removes the type 2 entries. The clear then drops all remaining
     * entries, the owner's included.
     */
    public static void releaseAll() {
        Object[] movies = entries.values();
        if (movies != null) {
            for (int i = 0; i < movies.length; i++) {
                MovieInstance movie = (MovieInstance) movies[i];
                if (!movie.sourceName.equals(currentOwner) && movie.type != 2) {
                    movie.dispose();
                }
            }
            for (int i = 0; i < movies.length; i++) {
                MovieInstance movie = (MovieInstance) movies[i];
                if (movie.type == 2) {
                    movie.dispose();
                    entries.remove(movie.instanceId);
                }
            }
        }
        pendingLoads.clear();
        entries.clear();
        loadCount = 0;
        rawData.clear();
        ScriptInterpreter.clearModules();
    }

    /**
     * Recursion is depth first, so dependencies are inserted before their parent. For example, if
     * A names B, B gets the next id and sits before A. Nested bytes come only from the asset
     * loader.
     */
    private static void storeEntry(int id, String path, byte[] blob, byte flags) throws IOException {
        if (GameConfig.settingsMap.containsKey(path)) {
            rawData.put(path, blob);
        }

        // The prober only parses the blob to read atoms, the names of referenced modules.
        ScriptInterpreter prober = GameController.instance.wrap(null);
        prober.parseModule(blob);

        for (int i = 0; i < prober.atoms.length; i++) {
            String nested = prober.atoms[i];
            if (findEntry(nested) == null) {
                byte[] nestedBlob = GameThread.assetLoader.load(nested + ".etf");
                storeEntry(idCounter.next(), nested, Compression.decompress(nestedBlob), (byte) 2);
            }
        }

        MovieInstance runner = new MovieInstance(path, blob, flags);
        runner.instanceId = new Integer(id);
        // Nested type 2 modules do not run function 0.
        if (flags != 2) {
            runner.engine.runFunction(0);
        }
        entries.put(runner.instanceId, runner);
        if (runner.isInteractive(true)) {
            loadCount++;
        }
        if (flags == 1) {
            ScriptSession.setFlag(32);
        }
    }

    public static void dispatchEvent(Packet packet) {
        Object[] movies = entries.values();
        if (movies != null) {
            // Stops once a runner sets packet.done, so older runners never see a consumed packet.
            for (int i = movies.length - 1; i >= 0; i--) {
                ((MovieInstance) movies[i]).advance(packet);
                if (packet.done) break;
            }
        }
    }

    /**
     * Marks type 1 runners released from newest downward. With mode 1 it stops at keep, so keep
     * and everything older survive; any other mode marks all of them. update then disposes the
     * marked runners.
     */
    public static void suspendOthers(MovieInstance keep, int mode) {
        Object[] movies = entries.values();
        if (movies != null) {
            for (int i = movies.length - 1; i >= 0; i--) {
                MovieInstance movie = (MovieInstance) movies[i];
                if (movie.type == 1) {
                    if (mode == 1 && movie == keep) break;
                    movie.released = true;
                }
            }
        }
    }

    /**
     * The id must be present; the count is lowered before removal.
     */
    static void removeEntry(Integer instanceId) {
        MovieInstance movie = (MovieInstance) entries.get(instanceId);
        if (movie.isInteractive(true)) {
            loadCount--;
        }
        entries.remove(instanceId);
    }

    public static void setOwner(String path) {
        currentOwner = path;
    }

    public static void queueData(String path, byte[] blob) {
        queuedData.put(path, blob);
    }

    /**
     * True when every entry after self is deferred; entries before self are ignored. For example,
     * [A, self, B] with B not deferred gives false. If self is absent, it gives true.
     */
    public static boolean allOthersReady(MovieInstance self) {
        boolean result = true;
        int count = entries.size();
        boolean afterSelf = false;
        for (int i = 0; i < count; i++) {
            MovieInstance movie = (MovieInstance) entries.valueAt(i);
            if (movie == self) {
                afterSelf = true;
            } else if (afterSelf && !movie.getDeferred()) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Strict mode trusts the loadCount counter. Non-strict mode scans for any runner with
     * isInteractive(false). An empty map gives true.
     */
    public static boolean canUnload(boolean strict) {
        boolean result = false;
        if (strict) {
            if (loadCount == 0) {
                result = true;
            }
        } else {
            Object[] movies = entries.values();
            if (movies != null) {
                for (int i = 0; i < movies.length; i++) {
                    MovieInstance movie = (MovieInstance) movies[i];
                    if (movie.isInteractive(strict)) {
                        return result;
                    }
                }
            }
            result = true;
        }
        return result;
    }

    public static void update() {
        /* Load data that arrived for pending requests. */
        if (queuedData.size() > 0) {
            Enumeration keys = queuedData.keys();
            while (keys.hasMoreElements()) {
                String path = (String) keys.nextElement();
                byte[] blob = (byte[]) queuedData.get(path);
                try {
                    // Reusing the stamp's id gives the runner the id that load returned, and
                    // command 4 reports it. A path with no stamp throws here and is skipped.
                    LoadStamp stamp = (LoadStamp) pendingLoads.remove(path);
                    storeEntry(stamp.id, path, Compression.decompress(blob), (byte) 1);
                    CommandQueue.post(4, stamp.id);
                } catch (Exception e) {
                    /* failed entries are skipped */
                }
                // Once nothing is pending, loadState returns to -1 and command 2 is posted.
                dropIfEmpty();
            }
            queuedData.clear();
        }

        // While waiting, no runner is stepped this frame.
        if (loadState == 1) {
            /* Waiting for data: keep only pending loads younger than 60s. */
            Enumeration keys = pendingLoads.keys();
            Hashtable keep = new Hashtable();
            while (keys.hasMoreElements()) {
                String path = (String) keys.nextElement();
                LoadStamp stamp = (LoadStamp) pendingLoads.get(path);
                // Loads younger than 60000 ms are kept; a stamp 61 s old is dropped and never gets
                // an entry.
                if (System.currentTimeMillis() - stamp.timestamp < 60000L) {
                    keep.put(path, stamp);
                }
            }
            pendingLoads = keep;
            dropIfEmpty();
            return;
        }

        int count = entries.size();
        if (loadState != -1 || count == 0) {
            return;
        }

        Object[] movies = entries.values();
        for (int i = count - 1; i >= 0; i--) {
            MovieInstance movie = (MovieInstance) movies[i];
            // Type 0 runners only enter the frame. Type 1 runners also handle events, but only
            // when nothing above them is undeferred. Type 2 runners do nothing here.
            if (!movie.getEnabled()) continue;

            switch (movie.type) {
                case 0:
                    movie.enterFrame();
                    break;

                case 1:
                    movie.enterFrame();
                    if (allOthersReady(movie)) {
                        movie.processEvents();
                        // A looping runner clears the key state and the queue, so runners below it
                        // see no input this frame.
                        if (movie.getLooping()) {
                            KeyState.reset();
                            UiManager.getInstance().getEventQueue().clear();
                        }
                    }
                    if (movie.released) {
                        movie.dispose();
                    }
                    break;
            }
        }
        // Input left over is dropped after every stepped frame.
        UiManager.getInstance().getEventQueue().clear();
    }

    public static void markEntryStale(int id) {
        MovieInstance movie = (MovieInstance) entries.get(new Integer(id));
        if (movie != null) {
            movie.released = true;
        }
    }

    /**
     * removeEntry lowers loadCount and the re-put raises it again, so the count stays balanced.
     */
    public static void reloadEntry(String path) {
        MovieInstance movie = findLastEntry(path);
        if (movie != null) {
            removeEntry(movie.instanceId);
            entries.put(movie.instanceId, movie);
            if (movie.isInteractive(true)) {
                loadCount++;
            }
        }
    }

    public static Object takeExtra(String path) {
        return extraObjects.remove(path);
    }

    /**
     * Scanning from the end, it finds the newest type 1 runner that is not deferred. It then runs
     * the post-frame step for type 1 runners and function 4 for type 0 runners from there to the
     * end. For example, with [T0, T1, T1 deferred] it starts at index 1; if none qualifies, it
     * starts at 0.
     */
    public static void reprioritize() {
        int count = entries.size();
        int i = count - 1;
        Object[] movies = entries.values();
        for (; i >= 0; i--) {
            MovieInstance movie = (MovieInstance) movies[i];
            if (movie == null) break;
            if (!movie.getDeferred() && movie.type == 1) break;
        }
        if (i < 0) i = 0;

        while (i < count) {
            MovieInstance movie = (MovieInstance) movies[i];
            if (movie.type == 1) {
                movie.runPostFrame();
            } else if (movie.type == 0) {
                movie.engine.runFunction(4);
            }
            i++;
        }
    }

    /**
     * Returns the oldest match, while findLastEntry returns the newest.
     */
    public static MovieInstance findEntry(String path) {
        Object[] movies = entries.values();
        for (int i = 0; i < movies.length; i++) {
            if (((MovieInstance) movies[i]).sourceName.equals(path)) {
                return (MovieInstance) movies[i];
            }
        }
        return null;
    }

    public static OrderedMap getEntries() {
        return entries;
    }

    public static MovieInstance findLastEntry(String path) {
        Object[] movies = entries.values();
        for (int i = movies.length - 1; i >= 0; i--) {
            if (((MovieInstance) movies[i]).sourceName.equals(path)) {
                return (MovieInstance) movies[i];
            }
        }
        return null;
    }

    public static String topActiveName() {
        int count = entries.size();
        Object[] movies = entries.values();
        for (int i = count - 1; i >= 0; i--) {
            MovieInstance movie = (MovieInstance) movies[i];
            if (movie.type == 1) {
                return movie.sourceName;
            }
        }
        return null;
    }

    /**
     * Acts on the newest runner for the path, lowering loadCount before dispose and removal.
     */
    public static void unloadEntry(String path) {
        MovieInstance movie = findLastEntry(path);
        if (movie != null) {
            if (movie.isInteractive(true)) {
                loadCount--;
            }
            movie.dispose();
            entries.remove(movie.instanceId);
        }
    }

    /**
     * True if any type 1 runner has a non-empty displayList.
     */
    public static boolean hasStreamingData() {
        boolean result = false;
        int count = entries.size();
        Object[] movies = entries.values();
        for (int i = count - 1; i >= 0; i--) {
            MovieInstance movie = (MovieInstance) movies[i];
            if (movie.getType() == 1 && movie.displayList.size() > 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static MovieInstance topActiveEntry() {
        int count = entries.size();
        Object[] movies = entries.values();
        for (int i = count - 1; i >= 0; i--) {
            MovieInstance movie = (MovieInstance) movies[i];
            if (movie.type == 1) {
                return movie;
            }
        }
        return null;
    }

    /**
     * Marks the oldest match, unlike unloadEntry, which uses the newest.
     */
    public static void markStale(String path) {
        MovieInstance movie = findEntry(path);
        if (movie != null) {
            movie.released = true;
        }
    }

    /**
     * Shares the counter that load and storeEntry draw from.
     */
    public static int nextId() {
        return idCounter.next();
    }

    /**
     * True for an unreleased runner or a load still waiting for data.
     */
    public static boolean isLoaded(String path) {
        MovieInstance movie = findEntry(path);
        if (movie != null && movie.sourceName.equals(path) && !movie.released) {
            return true;
        }
        return pendingLoads.containsKey(path);
    }

    /**
     * Posts command 2 each time it is called while nothing is pending.
     */
    private static void dropIfEmpty() {
        if (pendingLoads.size() == 0) {
            loadState = -1;
            CommandQueue.post(2, 0);
        }
    }
}
