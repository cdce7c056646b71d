/*
 * An Element with no state of its own, queued by FocusManager on focus changes.
 */
package com.tordetix.layout.element;

import com.tordetix.ui.Component;

public final class Marker extends Element {
    public Marker(int slot, Component component) {
        super(slot, component);
    }
}
