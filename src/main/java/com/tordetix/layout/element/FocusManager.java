/*
 * Tracks one focused and one armed component. A focus change queues a Marker with slot 2560 for
 * the component losing focus and then one with slot 2304 for the component gaining it. dispatch
 * passes a marker to the component owner's queueAction only when the component passes its three
 * checks, and the focus fields change even when nothing is queued.
 */
package com.tordetix.layout.element;

import com.tordetix.ui.Component;

public final class FocusManager {
    protected Component focused;
    protected Component armed;
    
    private static void dispatch(Marker marker) {
        Component component = marker.getNode();
        if (component.isVisibleFlag()
        		&& component.needsPaint()
        		&& component.isShown()) {
        	component.owner.queueAction(marker);
        }
    }        
    
    public final Component getFocused() {
        return this.focused;
    }
    
    /**
     * A null argument or the already focused component is ignored, so clearFocus is the only way
     * to drop focus. The marker for the old component is queued before the field changes.
     */
    public final void setFocused(Component component) {
        if (component != null && component != this.focused) {
            if (this.focused != null) {
                dispatch(new Marker(2560, this.focused));
            }
            this.focused = component;
            dispatch(new Marker(2304, component));
        }
    }
    
    public final void clearFocus() {
        if (this.focused != null) {
            dispatch(new Marker(2560, this.focused));
            this.focused = null;
        }
    }
    
    public final boolean isFocused(Component component) {
        return this.focused == component;
    }
    
    public final boolean isArmed(Component component) {
        return this.armed == component;
    }

    /**
     * Accepts null, or a component that is visible-flagged, has a nonzero props[14] and is shown.
     * Otherwise armed keeps its old value.
     */
    public final void arm(Component component) {
        if (component == null
                || (component.isVisibleFlag() && component.props[14] != 0 && component.isShown())) {
            this.armed = component;
        }
    }
    
    public FocusManager() {
        super();
        this.focused = null;
        this.armed = null;
    }
}
