package com.tordetix.layout.element;

/**
 * An element with text; its slot is always 0 and it has no component.
 */
public final class LabelElement extends Element {
    protected String text;

    public final String getText() {
        return this.text;
    }

    protected LabelElement() {
        super(0, null);
    }
}
