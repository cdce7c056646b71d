/*
 * Tracks key input as two-bit fields per key index in two static long masks, and queues matching
 * key events. keyPressed, keyReleased and keyTapped update pendingBits. When ResourceCache reports
 * streaming data, they also add events to the UI manager's event queue. checkAndClear and
 * firstPressed test activeBits and can clear a key in both masks, and resolveKey maps device key
 * codes to the indices used for those bits.
 */
package com.tordetix.util;

import com.tordetix.midi.event.EventSequence;
import com.tordetix.script.ResourceCache;
import com.tordetix.ui.UiManager;

final public class KeyState {
    // Two bits per key index, mask 3L << (index * 2)
    public static long activeBits;
    /**
     * Written by the key callbacks: a press sets both bits of a key, and a release clears only the
     * upper bit, so the lower bit still shows the press until something clears it.
     */
    public static long pendingBits;
    /**
     * Pointer positions as y << 15 | x, Integer.MIN_VALUE once consumed: touchDownPos is the last
     * press, touchMovePos the last drag and touchUpPos the last release.
     */
    public static int slotStart;
    public static int touchUpPos;
    public static int touchMovePos;
    public static int touchDownPos;

    /**
     * Scans keys in array order and returns the first one whose bits are set in activeBits, or -1
     * if none is set; with clearOnMatch, only that key is cleared.
     */
    public static int firstPressed(int[] keys, boolean clearOnMatch) {
        for (int i = 0; i < keys.length; i++) {
            if (checkAndClear(keys[i], clearOnMatch)) {
                return keys[i];
            }
        }
        return -1;
    }

    /**
     * Setting both bits and then clearing the upper one leaves the same state as a press followed
     * by a release, and events 9 and 10 are queued together.
     */
    public static void keyTapped(int keyIndex) {
        if (keyIndex >= 0) {
            pendingBits |= 3L << keyIndex * 2;
            pendingBits &= ~(2L << keyIndex * 2);
        }
        EventSequence sequence = UiManager.getInstance().getEventQueue();
        if (ResourceCache.hasStreamingData()) {
            sequence.addEvent(9, keyIndex, -1);
            sequence.addEvent(10, keyIndex, -1);
        }
    }

    public static void keyPressed(int keyIndex) {
        // A negative index skips the bit update but is still passed to the event queue.
        if (keyIndex >= 0) {
            pendingBits |= 3L << keyIndex * 2;
        }
        EventSequence sequence = UiManager.getInstance().getEventQueue();
        if (ResourceCache.hasStreamingData()) {
            sequence.addEvent(9, keyIndex, -1);
        }
    }

    public static void keyReleased(int keyIndex) {
        if (keyIndex >= 0) {
            pendingBits &= ~(2L << keyIndex * 2);
        }
        EventSequence sequence = UiManager.getInstance().getEventQueue();
        if (ResourceCache.hasStreamingData()) {
            sequence.addEvent(10, keyIndex, -1);
        }
    }

    /**
     * Codes 1 to 5 map to indices 0 to 4, and the characters '0' to '9' map to 11 to 20; for
     * example, '7' (55) gives 18. Any code not listed gives -1.
     */
    public static int resolveKey(int keyCode) {
        switch (keyCode) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 3:
            return 2;
        case 4:
            return 3;
        case 5:
            return 4;
        case 6:
            return 9;
        case 7:
            return 10;
        case 35:
            return 21;
        case 42:
            return 22;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return 11 + (keyCode - 48);
        }
        return -1;
    }

    public static final boolean checkAndClear(int keyIndex, boolean clearOnMatch) {
        // keyIndex << 1 equals the keyIndex * 2 used by the callbacks, so index 22 uses bits 44
        // and 45.
        long mask = 3L << (keyIndex << 1);
        boolean pressed = (activeBits & mask) != 0L;
        if (clearOnMatch && pressed) {
            pendingBits &= ~mask;
            activeBits &= ~mask;
        }
        return pressed;
    }

    public static void reset() {
        activeBits = 0L;
        pendingBits = 0L;
    }
}
