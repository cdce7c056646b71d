package com.tordetix.midi.event;

/**
 * Event carrying a note number and a velocity besides its type.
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

    public NoteEvent(int type, int note, int velocity) {
        super(type);
        this.note = note;
        this.velocity = velocity;
    }
}
