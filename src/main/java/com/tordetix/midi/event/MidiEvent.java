package com.tordetix.midi.event;

/**
 * Base event holding only the type passed to its constructor.
 */
public class MidiEvent {
    protected int type;

    public final int getType() {
        return this.type;
    }

    protected MidiEvent(int type) {
        this.type = type;
    }
}
