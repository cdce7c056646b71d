package com.tordetix.a.c.layout;

import com.tordetix.a.c.geometry.Size;
import com.tordetix.ui.Component;
import com.tordetix.ui.Container;

/**
 * Holds at most one component in each of five regions, with a fixed gap after north, south, east
 * and west.
 */
public final class BorderLayout extends LayoutBase {
	private Component center;
	private Component east;
	private Component south;
	private Component west;
	private Component north;
	
	private int eastGap;
	private int westGap;
	private int southGap;
	private int northGap;
	private boolean symmetric;

	@Override
	public final Object[] describe(Container container) {
		Object[] arrayOfObject = null;
		if ((this.east != null) || (this.north != null) || (this.west != null) || (this.south != null) || (this.center != null)) {
			arrayOfObject = new Object[3];
			arrayOfObject[0] = new Integer(2);
			Object[] arrayOfObject2 = new Object[5];
			arrayOfObject[2] = arrayOfObject2;
			for (int i = 0; i < 5; i++) {
				arrayOfObject2[i] = null;
			}
			int j = 0;
			if (this.east != null) {
				arrayOfObject2[0] = this.east.props;
				j++;
			}
			if (this.north != null) {
				arrayOfObject2[1] = this.north.props;
				j++;
			}
			if (this.west != null) {
				arrayOfObject2[2] = this.west.props;
				j++;
			}
			if (this.south != null) {
				arrayOfObject2[3] = this.south.props;
				j++;
			}
			if (this.center != null) {
				arrayOfObject2[4] = this.center.props;
				j++;
			}
			arrayOfObject[1] = new Integer(j);
		}
		return arrayOfObject;
	}

	@Override
	public final void addComponent(Component component, int n) {
		switch (n) {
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
		container.getInnerRect(Component.tempRect);
		int top = Component.tempRect.top;
		int left = Component.tempRect.left;
		int bottom = Component.tempRect.top + Component.tempRect.height;
		int right = Component.tempRect.left + Component.tempRect.width;
		if ((this.north != null) && (this.north.isShown())) {
			Size localSize = this.north.getPosition();
			this.north.setBounds(left, top, right - left, localSize.height);
			// In 80 high, north 10 and gap 2 move top to 12; south 10 and gap 2 then move bottom
			// to 68, leaving 56.
			top += localSize.height + this.northGap;
		}
		if ((this.south != null) && (this.south.isShown())) {
			Size localSize = this.south.getPosition();
			this.south.setBounds(left, bottom - localSize.height, right - left, localSize.height);
			bottom -= localSize.height + this.southGap;
		}
		if ((this.east != null) && (this.east.isShown())) {
			Size localSize = this.east.getPosition();
			this.east.setBounds(right - localSize.width, top, localSize.width, bottom - top);
			right -= localSize.width + this.eastGap;
		}
		if ((this.west != null) && (this.west.isShown())) {
			Size localSize = this.west.getPosition();
			this.west.setBounds(left, top, localSize.width, bottom - top);
			left += localSize.width + this.westGap;
		}
		// Nothing is clamped, so large edge components can leave the center a negative width or
		// height.
		if ((this.center != null) && (this.center.isShown())) {
			this.center.setBounds(left, top, right - left, bottom - top);
		}

		if (!this.symmetric) {
			if ((this.west != null) && (this.west.isShown())) {
				if ((this.north != null) && (this.north.isShown())) {
					this.north.setBounds(this.north.getLeft() + this.west.getX(), this.north.getTop(),
							this.north.getX() - this.west.getX(), this.north.getY());
				}
				if ((this.south != null) && (this.south.isShown())) {
					this.south.setBounds(this.south.getLeft() + this.west.getX(), this.south.getTop(),
							this.south.getX() - this.west.getX(), this.south.getY());
				}
			}
			if ((this.east != null) && (this.east.isShown())) {
				int i;
				if ((this.north != null) && (this.north.isShown())) {
					i = this.north.getX() - this.east.getX();
					int j = this.north.getY();
					this.north.setSize(i, j);
				}
				if ((this.south != null) && (this.south.isShown())) {
					i = this.south.getX() - this.east.getX();
					int k = this.south.getY();
					this.south.setSize(i, k);
				}
			}
		}
	}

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

	@Override
	public final Size preferredSize(Container container) {
		int i = 0;
		int j = 0;
		if ((this.east != null) && (this.east.isShown())) {
			Size localSize = this.east.getPosition();
			i = localSize.width + this.eastGap + i;
			j = localSize.height;
			if (!this.symmetric) {
				i += localSize.width;
			}
		}
		if ((this.west != null) && (this.west.isShown())) {
			Size localSize = this.west.getPosition();
			i += localSize.width + this.westGap;
			j = Math.max(j, localSize.height);
			if (!this.symmetric) {
				i += localSize.width;
			}
		}
		if ((this.center != null) && (this.center.isShown())) {
			Size localSize = this.center.getPosition();
			i += localSize.width;
			j = Math.max(j, localSize.height);
		}
		if ((this.north != null) && (this.north.isShown())) {
			Size localSize = this.north.getPosition();
			i = Math.max(localSize.width, i);
			j += localSize.height + this.northGap;
		}
		if ((this.south != null) && (this.south.isShown())) {
			Size localSize = this.south.getPosition();
			i = Math.max(localSize.width, i);
			j += localSize.height + this.southGap;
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
		return new Size((short) (i + (marginLeft + marginBottom + paddingLeft + paddingRight)),
				(short) (j + (marginTop + paddingTop + marginRight + paddingBottom)));
	}

	/**
	 * Gaps are given in the order north, south, west, east.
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
