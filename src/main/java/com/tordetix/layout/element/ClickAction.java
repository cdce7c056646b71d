package com.tordetix.layout.element;

import com.tordetix.ui.Component;

/**
 * Element that also keeps the x and y given at construction.
 */
public final class ClickAction extends Element {
    protected int clickX;
    protected int clickY;

    public final int getClickX() {
        return this.clickX;
    }

    public final int getClickY() {
        return this.clickY;
    }

    public ClickAction(int n, Component component, int n2, int n3) {
        super(n, component);
        this.clickX = n2;
        this.clickY = n3;
    }
}
