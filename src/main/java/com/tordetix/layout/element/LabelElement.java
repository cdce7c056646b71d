package com.tordetix.layout.element;

/**
 * An element with text; its slot is always 0 and it has no component.
 */
public final class LabelElement extends Element {
    protected String text;
    protected int[] sourceProps;

    public final String getText() {
        return this.text;
    }

    /**
     * Props of the component the label was dragged from.
     */
    public final int[] getSourceProps() {
        return this.sourceProps;
    }

    protected LabelElement() {
        super(0, null);
    }
}
