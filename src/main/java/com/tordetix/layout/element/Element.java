/*
 * Base record pairing an int slot with a component. Both are set once by the protected constructor
 * and read through final getters.
 */
package com.tordetix.layout.element;

import com.tordetix.ui.Component;

public class Element {
    protected int slot;
    protected Component node;

    public final int getSlot() {
        return slot;
    }

    public final Component getNode() {
        return node;
    }

    protected Element(int slot, Component component) {
        this.slot = slot;
        this.node = component;
    }
}
