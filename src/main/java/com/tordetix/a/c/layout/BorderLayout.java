/*
 * Arranges up to five child components in the north, south, east, west and center regions of a
 * container. addComponent and removeComponent keep one component per region in fields. doLayout
 * reads the container's inner rect and sets north and south across its full width first. It then
 * fits east and west into the height left between them and gives center whatever remains.
 * preferredSize adds the same regions up the other way round and then adds the container insets,
 * while describe lists each filled region's props.
 */
package com.tordetix.a.c.layout;

import com.tordetix.a.c.geometry.Size;
import com.tordetix.ui.Component;
import com.tordetix.ui.Container;

public final class BorderLayout extends LayoutBase {
	/**
	 * One component per region, and null means the region is empty. A region that holds a hidden
	 * component takes no space in doLayout or in preferredSize.
	 */
	private Component center;
	private Component east;
	private Component south;
	private Component west;
	private Component north;
	
	/**
	 * Space left beside each side component, on the side facing the center. Each gap is added to
	 * that side's preferred size in doLayout and preferredSize, and it is ignored when the side is
	 * empty or hidden.
	 */
	private int eastGap;
	private int westGap;
	private int southGap;
	private int northGap;
	/**
	 * When false, doLayout narrows north and south by the widths of west and east, and
	 * preferredSize adds each side width a second time. Both constructors set it true.
	 */
	private boolean symmetric;

	/**
	 * Returns null when every region is empty. Otherwise it returns Integer 2, the count of filled
	 * regions, and a five-slot array of props in east, north, west, south, center order. Unlike
	 * doLayout it does not check isShown, so hidden components are still listed. With only north
	 * and center set, the count is 2 and the slots are null, north.props, null, null,
	 * center.props.
	 */
	@Override
	public final Object[] describe(Container container) {
		Object[] description = null;
		if ((this.east != null) || (this.north != null) || (this.west != null) || (this.south != null) || (this.center != null)) {
			description = new Object[3];
			description[0] = new Integer(2);
			Object[] regions = new Object[5];
			description[2] = regions;
			for (int i = 0; i < 5; i++) {
				regions[i] = null;
			}
			int count = 0;
			if (this.east != null) {
				regions[0] = this.east.props;
				count++;
			}
			if (this.north != null) {
				regions[1] = this.north.props;
				count++;
			}
			if (this.west != null) {
				regions[2] = this.west.props;
				count++;
			}
			if (this.south != null) {
				regions[3] = this.south.props;
				count++;
			}
			if (this.center != null) {
				regions[4] = this.center.props;
				count++;
			}
			description[1] = new Integer(count);
		}
		return description;
	}

	/**
	 * Maps constraint codes to regions: 1 north, 2 south, 4 center, 8 west, 16 east. Any other
	 * value is ignored. A new component replaces the region's previous one without notice, and the
	 * same component may be put in several regions.
	 */
	@Override
	public final void addComponent(Component component, int constraint) {
		switch (constraint) {
		case 4:
			this.center = component;
			break;
		case 1:
			this.north = component;
			break;
		case 16:
			this.east = component;
			break;
		case 2:
			this.south = component;
			break;
		case 8:
			this.west = component;
		}
	}

	@Override
	public final void doLayout(Container container) {
		// getInnerRect fills the shared Component.tempRect. Its four edges are copied into locals
		// at once, and the rect is not read again.
		container.getInnerRect(Component.tempRect);
		int top = Component.tempRect.top;
		int left = Component.tempRect.left;
		int bottom = Component.tempRect.top + Component.tempRect.height;
		int right = Component.tempRect.left + Component.tempRect.width;
		// North and south are set before east and west, so the sides get only the height left
		// between them.
		if ((this.north != null) && (this.north.isShown())) {
			Size size = this.north.getPreferredSize();
			this.north.setBounds(left, top, right - left, size.height);
			top += size.height + this.northGap;
		}
		if ((this.south != null) && (this.south.isShown())) {
			Size size = this.south.getPreferredSize();
			this.south.setBounds(left, bottom - size.height, right - left, size.height);
			bottom -= size.height + this.southGap;
		}
		if ((this.east != null) && (this.east.isShown())) {
			Size size = this.east.getPreferredSize();
			this.east.setBounds(right - size.width, top, size.width, bottom - top);
			right -= size.width + this.eastGap;
		}
		if ((this.west != null) && (this.west.isShown())) {
			Size size = this.west.getPreferredSize();
			this.west.setBounds(left, top, size.width, bottom - top);
			left += size.width + this.westGap;
		}
		// Center takes what the four sides leave. An inner rect at 0,0 sized 100x80, with north
		// and south 10 high, east 20 wide, west 15 wide and all gaps 2, puts center at 17,12 sized
		// 61x56. Nothing clamps these values, so oversized sides can leave a negative width or
		// height.
		if ((this.center != null) && (this.center.isShown())) {
			this.center.setBounds(left, top, right - left, bottom - top);
		}

		if (!this.symmetric) {
			if ((this.west != null) && (this.west.isShown())) {
				if ((this.north != null) && (this.north.isShown())) {
					this.north.setBounds(this.north.getLeft() + this.west.getWidth(), this.north.getTop(),
							this.north.getWidth() - this.west.getWidth(), this.north.getHeight());
				}
				if ((this.south != null) && (this.south.isShown())) {
					this.south.setBounds(this.south.getLeft() + this.west.getWidth(), this.south.getTop(),
							this.south.getWidth() - this.west.getWidth(), this.south.getHeight());
				}
			}
			if ((this.east != null) && (this.east.isShown())) {
				int width;
				if ((this.north != null) && (this.north.isShown())) {
					width = this.north.getWidth() - this.east.getWidth();
					this.north.setSize(width, this.north.getHeight());
				}
				if ((this.south != null) && (this.south.isShown())) {
					width = this.south.getWidth() - this.east.getWidth();
					this.south.setSize(width, this.south.getHeight());
				}
			}
		}
	}

	/**
	 * Compares by identity against every region, so a component placed in several regions is
	 * cleared from all of them. A component held in no region changes nothing.
	 */
	@Override
	public final void removeComponent(Component component) {
		if (component == this.center) {
			this.center = null;
		}
		if (component == this.west) {
			this.west = null;
		}
		if (component == this.east) {
			this.east = null;
		}
		if (component == this.north) {
			this.north = null;
		}
		if (component == this.south) {
			this.south = null;
		}
	}

	/**
	 * Side and center widths are summed and their heights maxed; then the north and south widths
	 * are maxed in and their heights and gaps stacked. With symmetric true, east 20x30 gap 2, west
	 * 15x40 gap 2, center 50x60, north 80x10 gap 2 and south 120x10 gap 2 give 89 across, raised
	 * to 120 by south. The height is 60 + 12 + 12 = 84, before the container insets are added.
	 */
	@Override
	public final Size preferredSize(Container container) {
		int width = 0;
		int height = 0;
		if ((this.east != null) && (this.east.isShown())) {
			Size size = this.east.getPreferredSize();
			width = size.width + this.eastGap + width;
			height = size.height;
			if (!this.symmetric) {
				width += size.width;
			}
		}
		if ((this.west != null) && (this.west.isShown())) {
			Size size = this.west.getPreferredSize();
			width += size.width + this.westGap;
			height = Math.max(height, size.height);
			if (!this.symmetric) {
				width += size.width;
			}
		}
		if ((this.center != null) && (this.center.isShown())) {
			Size size = this.center.getPreferredSize();
			width += size.width;
			height = Math.max(height, size.height);
		}
		if ((this.north != null) && (this.north.isShown())) {
			Size size = this.north.getPreferredSize();
			width = Math.max(size.width, width);
			height += size.height + this.northGap;
		}
		if ((this.south != null) && (this.south.isShown())) {
			Size size = this.south.getPreferredSize();
			width = Math.max(size.width, width);
			height += size.height + this.southGap;
		}
		int marginLeft = container.getBorderLeft();
		int marginRight = container.getBorderRight();
		int paddingLeft = container.getPaddingLeft();
		int paddingRight = container.getPaddingRight();
		int marginBottom = container.getBorderBottom();
		int paddingBottom = container.getPaddingBottom();
		int marginTop = container.getBorderTop();
		int paddingTop = container.getPaddingTop();
		// The sums are the insets getInnerRect takes off: props 15, 17, 19 and 20 across, 16, 18,
		// 21 and 22 down. getBorderBottom reads props[20] and getBorderRight props[21]. The short
		// cast wraps totals above 32767.
		return new Size((short) (width + (marginLeft + marginBottom + paddingLeft + paddingRight)),
				(short) (height + (marginTop + paddingTop + marginRight + paddingBottom)));
	}

	/**
	 * Gaps are taken in north, south, west, east order, which differs from the field order. The
	 * zeroing above is overwritten right away.
	 */
	public BorderLayout(int borderSpaceNorth, int borderSpaceSouth,
			int borderSpaceWest, int borderSpaceEast) {
		super();
		this.east = null;
		this.west = null;
		this.north = null;
		this.south = null;
		this.center = null;
		this.eastGap = 0;
		this.westGap = 0;
		this.southGap = 0;
		this.northGap = 0;
		this.symmetric = true;
		this.northGap = borderSpaceNorth;
		this.southGap = borderSpaceSouth;
		this.westGap = borderSpaceWest;
		this.eastGap = borderSpaceEast;
	}

	/**
	 * No gaps, so the sides touch the center directly.
	 */
	public BorderLayout() {
		super();
		this.east = null;
		this.west = null;
		this.north = null;
		this.south = null;
		this.center = null;
		this.eastGap = 0;
		this.westGap = 0;
		this.southGap = 0;
		this.northGap = 0;
		this.symmetric = true;
	}
}
