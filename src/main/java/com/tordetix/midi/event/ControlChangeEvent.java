/*
 * A MidiEvent whose two values are kept in a fresh Point as originX and originY. EventSequence
 * creates it for types 144, 160 and 176.
 */
package com.tordetix.midi.event;

import com.tordetix.a.c.geometry.Point;

public final class ControlChangeEvent extends MidiEvent {
    Point data;
    
    public final Point getData() {
        return this.data;
    }
    
    public ControlChangeEvent(int type, int x, int y) {
        super(type);
        this.data = new Point();
        this.data.originX = x;
        this.data.originY = y;
    }
}
