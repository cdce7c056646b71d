/*
 * An ordered list of MidiEvents built from type, a, b triples. Types 9 and 10 become a NoteEvent
 * with a as the note and b as the velocity. Types 144, 160 and 176 become a ControlChangeEvent,
 * and any other type is dropped.
 */
package com.tordetix.midi.event;

import java.util.Vector;

public final class EventSequence {
    protected Vector events;
    
    /**
     * Events are indexed in insertion order; an index outside 0 to getEventCount() - 1 makes
     * Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    public final MidiEvent getEvent(int index) {
        return (MidiEvent)this.events.elementAt(index);
    }
    
    public final void clear() {
        this.events.removeAllElements();
    }
    
    public final void addEvent(int type, int a, int b) {
        MidiEvent event;
        switch (type) {
            case 9:
            case 10:
            	event = new NoteEvent(type, a, b);
            	this.events.addElement(event);
            	break;
            case 144:
            case 160:
            case 176:
            	event = new ControlChangeEvent(type, a, b);
            	this.events.addElement(event);
            	break;
            // Unknown types add nothing, so getEventCount counts only the accepted events.
            default:
            	break;
        }
    }

    public final int getEventCount() {
        return this.events.size();
    }

    public EventSequence() {
        super();
        this.events = new Vector();
    }
}
