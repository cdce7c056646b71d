/*
 * Base for the layouts. In GridLayout, gap spaces the columns and padding spaces the rows, and
 * both default to 2. addComponent does nothing and describe returns null unless a subclass
 * overrides them.
 */
package com.tordetix.a.c.layout;

import com.tordetix.a.c.geometry.Size;
import com.tordetix.ui.Component;
import com.tordetix.ui.Container;

public abstract class LayoutBase {
	protected short gap;	
    public short padding;
	
	public final int getGap() {
		return this.gap;
	}

	public LayoutBase() {
		super();
		this.gap = 2;
		this.padding = 2;
	}
	
	public void addComponent(Component component, int constraint) {
	}

	public abstract void removeComponent(Component component);

	public abstract void doLayout(Container container);
	
	public abstract Size preferredSize(Container container);
	
	/**
	 * The value is truncated to short.
	 */
	public final void setGap(int gap) {
		this.gap = (short)gap;
	}
	
	public Object[] describe(Container container) {
		return null;
	}	
}
