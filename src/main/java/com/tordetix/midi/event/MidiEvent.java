package com.tordetix.midi.event;

/**
 * Base event holding only the tick passed to its constructor.
 */
public class MidiEvent {
    protected int tick;

    public final int getTick() {
        return this.tick;
    }

    protected MidiEvent(int n) {
        this.tick = n;
    }
}
