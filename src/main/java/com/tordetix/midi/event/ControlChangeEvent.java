package com.tordetix.midi.event;

import com.tordetix.a.c.geometry.Point;

/**
 * Event whose two data values are kept in a Point it creates itself.
 */
public final class ControlChangeEvent extends MidiEvent {
    Point data;
    
    public final Point getData() {
        return this.data;
    }
    
    public ControlChangeEvent(int n, int n2, int n3) {
        super(n);
        this.data = new Point();
        this.data.originX = n2;
        this.data.originY = n3;
    }
}
