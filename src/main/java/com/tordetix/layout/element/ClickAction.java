/*
 * An Element that carries click coordinates along with the slot and component passed to Element.
 * The coordinates are stored as given and only read back through the getters.
 */
package com.tordetix.layout.element;

import com.tordetix.ui.Component;

public final class ClickAction extends Element {
    protected int clickX;
    protected int clickY;

    public final int getClickX() {
        return this.clickX;
    }

    public final int getClickY() {
        return this.clickY;
    }

    public ClickAction(int slot, Component component, int clickX, int clickY) {
        super(slot, component);
        this.clickX = clickX;
        this.clickY = clickY;
    }
}
