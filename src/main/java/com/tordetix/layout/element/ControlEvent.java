/*
 * An Element that wraps its two coordinates in a new Point for each instance. getPoint returns
 * that same Point, so changes made through it are seen by every holder.
 */
package com.tordetix.layout.element;

import com.tordetix.a.c.geometry.Point;
import com.tordetix.ui.Component;

public final class ControlEvent extends Element {
    Point point;

    public final Point getPoint() {
        return this.point;
    }

    public ControlEvent(int slot, Component component, int originX, int originY) {
        super(slot, component);
        this.point = new Point();
        this.point.originX = originX;
        this.point.originY = originY;
    }
}
