/*
 * Lays out a container's children in a single run and reports the size that run needs. doLayout
 * first places each child at its preferred size along the run, then shifts it across the run by
 * alignment within the room left by container props 15 to 22. preferredSize sums the same
 * preferred sizes and spacing and adds those container props. The gap is stored through setGap for
 * mode 16 and in padding otherwise, so mode must be set before setSpacing. describe packs an
 * orientation code, the child count and the child props arrays.
 */
package com.tordetix.a.c.layout;

import com.tordetix.ui.Component;
import com.tordetix.ui.Container;
import com.tordetix.a.c.geometry.Size;

/**
 * Places children one after another: mode 16 places them left to right, and any other mode stacks
 * them top to bottom. The other axis is then aligned.
 */
public final class FlowLayout extends LayoutBase {

	/**
	 * 布局方向，确定子组件是横向排列(16)还是纵向排列(32)
	 */
	public int mode = 32;

	/**
	 * 对齐方式
	 */
	public int alignment = 1;

	public FlowLayout() {
	}

	/**
	 * @param dock
	 *            布局方向, 16为横向排列, 其他为纵向排列
	 * @param align
	 *            对齐方式
	 * @param spacing
	 *            子组件间隙尺寸
	 */
	public FlowLayout(int dock, int align, int spacing) {
		// mode is assigned first because setSpacing picks the gap or padding store by mode;
		// reversed, the spacing could land in the store that getSpacing does not read.
		mode = dock;
		alignment = align;
		setSpacing(spacing);
	}

	/**
	 * 获取子组件间隙尺寸
	 */
	private int getSpacing() {
		// Reads whichever store setSpacing wrote for the current mode; changing mode afterwards
		// switches to the other store.
		return mode == 16 ? getGap() : padding;
	}

	/**
	 * 置子组件间隙尺寸
	 * 
	 * @param spacing
	 */
	public final void setSpacing(int spacing) {
		if (mode == 16) {
			setGap(spacing);
		} else {
			// Narrowed to short before it is stored in padding.
			padding = (short) spacing;
		}
	}

	/**
	 * 根据当前父容器,重新布局内部子组件
	 * 
	 * @param container
	 */
	@Override
	public final void doLayout(Container container) {
		/*
		 * 沿布局方向依次排列子组件
		 */
		int count = container.getChildCount();
		// Every mode other than 16 stacks: offset advances by each preferred height plus spacing,
		// so heights 20 and 30 with spacing 4 put the children at 0 and 24.
		if (mode != 16) {
			int offset = 0;
			for (int i = 0; i < count; i++) {
				Component child = container.getChild(i);
				Size size = child.getPreferredSize();
				child.setBounds(0, offset, size.width, size.height);
				offset += size.height + getSpacing();
			}
		} else {
			// Mode 16 does the same along the first setBounds coordinate, using preferred widths.
			int offset = 0;
			for (int i = 0; i < count; i++) {
				Component child = container.getChild(i);
				Size size = child.getPreferredSize();
				child.setBounds(offset, 0, size.width, size.height);
				offset += size.width + getSpacing();
			}
		}

		/*
		 * 在另一方向上按对齐方式调整子组件
		 */
		if (mode == 16) {
			// Room across a horizontal run is props[6] minus props[16], [21], [18] and [22], the
			// same four values preferredSize adds to the height.
			int availableHeight = container.props[6]
					- container.props[16]
					- container.props[21]
					- container.props[18]
					- container.props[22];

			// When props[5] or props[6] is 1 or less, the larger of the computed room and the
			// container's getPreferredSize height is used.
			if (container.props[5] <= 1
					|| container.props[6] <= 1) {
				Size size = container.getPreferredSize();
				if (size.height > availableHeight) {
					availableHeight = size.height;
				}
			}

			count = container.getChildCount();
			for (int i = 0; i < count; i++) {
				Component child = container.getChild(i);
				// Alignment 2 centres and 32 bottom-aligns; any other value leaves the child where
				// the first pass put it. With 40 of room and a child props[6] of 10, centring adds
				// 15 to props[4].
				switch (alignment) {
				case 2:
					// 居中
					child.props[4] += (availableHeight - child.props[6]) / 2;
					break;
				case 32:
					// 底对齐
					child.props[4] += availableHeight - child.props[6];
					break;
				default:
					// 顶对齐
					break;
				}
				// props[10] is cleared for every child, whatever the alignment.
				child.props[10] = 0;
			}
			container.invalidate();
		} else {
			// Room across a vertical stack subtracts props[15], [19], [17] and [20] from props[5],
			// matching the width terms preferredSize adds.
			int availableWidth = container.props[5]
					- container.props[15]
					- container.props[19]
					- container.props[17]
					- container.props[20];

			// When this guard holds, a larger width from getPreferredSize replaces the computed
			// room, as in the horizontal branch.
			if (container.props[5] <= 1
					|| container.props[6] <= 0) {
				Size size = container.getPreferredSize();
				if (size.width > availableWidth) {
					availableWidth = size.width;
				}
			}

			count = container.getChildCount();
			for (int i = 0; i < count; i++) {
				Component child = container.getChild(i);
				// Alignment 1 centres and 8 right-aligns; other values, including the 2 and 32 the
				// horizontal branch uses, leave props[3] unchanged.
				switch (alignment) {
				case 1:
					// 居中
					child.props[3] += (availableWidth - child.props[5]) / 2;
					break;
				case 8:
					// 右对齐
					child.props[3] += availableWidth
							- child.props[5];
					break;
				default:
					// 左对齐
					break;
				}
				child.props[10] = 0;
			}
			container.invalidate();
		}
	}

	/**
	 * 父容器中已移除一个子组件时调用,此布局不做处理
	 * 
	 * @param child
	 *            移除的子组件
	 */
	@Override
	public final void removeComponent(Component child) {
	}

	/**
	 * 父容器中已添加一个子组件时调用,此布局不做处理
	 * 
	 * @param child
	 *            添加的子组件
	 * @param constraint
	 */
	@Override
	public final void addComponent(Component child, int constraint) {
	}

	/**
	 * 根据父容器的属性,结合子组件的属性,计算父容器的首选宽度和高度
	 * 
	 * @param container
	 */
	@Override
	public final Size preferredSize(Container container) {
		/*
		 * 先计算所有子组件的宽高,同时获得最大宽和最大高.<br/>
		 * 布局方向是横向时,取所有子组件高度最大者作为父容器高度,
		 * 所有子组件宽度之和为父容器宽度<br/>
		 * 布局方向是纵向时,取所有子组件宽度最大者作为父容器宽度,
		 * 所有子组件高度之和为父容器高度<br/>
		 */
		Size size = new Size();
		int count = container.getChildCount();
		for (int i = 0; i < count; i++) {
			Component child = container.getChild(i);
			Size childSize = child.getPreferredSize();
			if (mode == 16) {
				// Spacing counts only between children (i > 0), whereas doLayout also advances
				// past the last one: widths 10 and 20 with spacing 4 give 34. Each sum is narrowed
				// to short.
				size.width = (short) (size.width + childSize.width + (i > 0 ? getSpacing()
						: 0));
				if (childSize.height > size.height) {
					size.height = childSize.height;
				}
			} else {
				size.height = (short) (size.height + childSize.height + (i > 0 ? getSpacing()
						: 0));
				// The cross axis takes the largest child.
				if (childSize.width > size.width) {
					size.width = childSize.width;
				}
			}
		}

		// Container props 19, 20, 15 and 17 widen the result and 21, 22, 16 and 18 heighten it;
		// with no children only these are returned.
		size.width += container.props[19]
				+ container.props[20]
				+ container.props[15]
				+ container.props[17];

		size.height += container.props[21]
				+ container.props[22]
				+ container.props[16]
				+ container.props[18];
		return size;
	}

	/**
	 * 用于对象的端测传递和存储
	 * 
	 * @param container
	 */
	@Override
	public final Object[] describe(Container container) {
		// 父容器方向
		int count = container.getChildCount(), offset = 0;
		// With no children the result is null rather than an empty array.
		Object[] args = count > 0 ? new Object[3] : null;
		if (count > 0) {
			// Orientation code 0 means mode 16, and 1 means any other mode.
			args[offset++] = new Integer(mode == 16 ? 0 : 1);
			args[offset++] = new Integer(count);
			Object[] childProps = new Object[count];
			for (int i = 0; i < childProps.length; i++) {
				// Each child's props array is stored itself, not copied, so later edits to a child
				// show through the result.
				childProps[i] = container.getChild(i).props;
			}
			args[offset++] = childProps;
		}
		return args;
	}
}
