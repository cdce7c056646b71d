package com.tordetix.midi.event;

/**
 * Event carrying a note number and a velocity besides its tick.
 */
public final class NoteEvent extends MidiEvent {
    protected int note;
    protected int velocity;

    public final int getNote() {
        return this.note;
    }
    
    public final int getVelocity() {
        return this.velocity;
    }

    public NoteEvent(int n, int note, int velocity) {
        super(n);
        this.note = note;
        this.velocity = velocity;
    }
}
