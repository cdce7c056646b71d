/*
 * Keeps two static registries. Every NpcTracker created is appended to instances and is never
 * removed, and tracked maps an NPC id to a sprite serial. register replaces any earlier serial for
 * the same id, and refresh removes the entries whose serial SpriteRegistry no longer finds.
 */
package galvafen.sprite;

import com.tordetix.cache2.SpriteRegistry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Quest tracking of NPCs. Each instance is one tracked quest with the ids of the NPCs that give it
 * and of the NPCs it targets; GameAssets.trackNpc registers an NPC sprite that either list names.
 */
public class NpcTracker {

    public static Vector instances = new Vector();
    /**
     * NPC id to the serial of its sprite on the current map.
     */
    private static Hashtable tracked = new Hashtable();

    private int[] npcIds;
    private int[] targetNpcIds;

    public NpcTracker(int[] npcIds, int[] targetNpcIds) {
        this.npcIds = npcIds;
        this.targetNpcIds = targetNpcIds;
        instances.addElement(this);
    }

    public final int[] getNpcIds() {
        return npcIds;
    }

    public final int[] getTargetNpcIds() {
        return targetNpcIds;
    }

    public static void register(int npcId, int serial) {
        tracked.put(new Integer(npcId), new Integer(serial));
    }

    /**
     * Drops the NPCs whose sprite is no longer registered, for example after the map changed.
     */
    public static void refresh(int reason) {
        // Removals are collected first and applied after the walk, so the Hashtable is not changed
        // while its key enumeration is in use.
        Vector gone = new Vector();
        Enumeration e = tracked.keys();
        while (e.hasMoreElements()) {
            Object npcId = e.nextElement();
            // reason is not read; every tracked entry is checked on each call.
            if (SpriteRegistry.findById(((Integer) tracked.get(npcId)).intValue()) == null) {
                gone.addElement(npcId);
            }
        }
        for (int i = 0; i < gone.size(); i++) {
            tracked.remove(gone.elementAt(i));
        }
    }
}
