/*
 * Checks FlowLayout, BorderLayout and GridLayout. Each case builds a sized Container, adds sized
 * children with a constraint, calls layout and compares each child's resulting bounds. The helpers
 * container, child and assertBounds keep each case down to its numbers.
 */
package com.tordetix.a.c.layout;

import static org.junit.Assert.assertEquals;

import com.tordetix.a.c.geometry.Size;
import com.tordetix.ui.Component;
import com.tordetix.ui.Container;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

	private static Container container(LayoutBase layout, int w, int h) {
		Container c = new Container(null, new int[70]);
		c.setBounds(0, 0, w, h);
		c.setLayout(layout);
		return c;
	}

	private static Component child(Container parent, int constraint, int w, int h) {
		Component c = new Component(null, new int[70]);
		c.setBounds(0, 0, w, h);
		parent.addChild(c, constraint);
		return c;
	}

	private static void assertBounds(Component c, int x, int y, int w, int h) {
		assertEquals(x, c.getLeft());
		assertEquals(y, c.getTop());
		assertEquals(w, c.getWidth());
		assertEquals(h, c.getHeight());
	}

	@Test
	public void flowStacksChildrenAndAlignsThem() {
		// Mode 32 stacks top to bottom with spacing 4; alignment 1 centres across the width.
		Container box = container(new FlowLayout(32, 1, 4), 100, 200);
		Component a = child(box, 0, 30, 20);
		Component b = child(box, 0, 50, 30);
		box.layout();
		// Centred in 100, a starts at (100 - 30) / 2 = 35 and b at 25. b's top is a's height 20
		// plus the spacing 4.
		assertBounds(a, 35, 0, 30, 20);
		assertBounds(b, 25, 24, 50, 30);
		// Preferred height is 20 + 4 + 30.
		assertEquals(54, box.getLayout().preferredSize(box).height);

		// Mode 16 places them left to right; alignment 32 puts them on the bottom edge.
		Container row = container(new FlowLayout(16, 32, 3), 200, 40);
		Component c = child(row, 0, 30, 20);
		Component d = child(row, 0, 50, 30);
		row.layout();
		// Bottom-aligned in 40, c's top is 40 - 20 and d's is 40 - 30; d starts after c's 30 plus
		// the spacing 3.
		assertBounds(c, 0, 20, 30, 20);
		assertBounds(d, 33, 10, 50, 30);
	}

	@Test
	public void borderDocksEdgesAndGivesTheRestToTheCentre() {
		// Gaps: north 2, south 2, west 0, east 0.
		Container box = container(new BorderLayout(2, 2, 0, 0), 100, 80);
		Component north = child(box, 1, 0, 10);
		Component south = child(box, 2, 0, 10);
		Component west = child(box, 8, 20, 0);
		Component east = child(box, 16, 15, 0);
		Component center = child(box, 4, 0, 0);
		box.layout();
		// North and south keep their heights and take the full width 100; south sits at 80 - 10.
		assertBounds(north, 0, 0, 100, 10);
		assertBounds(south, 0, 70, 100, 10);
		// West and east start below north and its gap, at 10 + 2 = 12, and are 80 - 10 - 10 - 2 -
		// 2 = 56 tall; east sits at 100 - 15.
		assertBounds(west, 0, 12, 20, 56);
		assertBounds(east, 85, 12, 15, 56);
		// The centre takes what is left across: 100 - 20 - 15 = 65.
		assertBounds(center, 20, 12, 65, 56);

		// A hidden edge gives its room to the centre.
		west.setVisible(false);
		box.layout();
		// Without west, the centre starts at 0 and grows to 100 - 15 = 85.
		assertBounds(center, 0, 12, 85, 56);
	}

	@Test
	public void borderPreferredSizeAddsTheInsetsTheLayoutTakesOff() {
		// Across: props 15, 17, 19 and 20; down: props 16, 18, 21 and 22, as getInnerRect reads them.
		Container box = container(new BorderLayout(), 0, 0);
		int[] insets = { 15, 5, 16, 3, 17, 2, 18, 1, 19, 1, 20, 3, 21, 2, 22, 4 };
		for (int i = 0; i < insets.length; i += 2) {
			box.props[insets[i]] = insets[i + 1];
		}
		Component center = child(box, 4, 30, 20);
		Size size = box.getLayout().preferredSize(box);
		// Across is 30 plus 5, 2, 1 and 3, giving 41; down is 20 plus 3, 1, 2 and 4, giving 30.
		assertEquals(41, size.width);
		assertEquals(30, size.height);

		// At that size the centre gets exactly its own size.
		box.setBounds(0, 0, size.width, size.height);
		box.layout();
		assertEquals(30, center.getWidth());
		assertEquals(20, center.getHeight());
	}

	@Test
	public void gridSpansCellsAndFillsTheRestInOrder() {
		// Two columns; a spans both cells of row 0, b and c take row 1. Gaps are 2 both ways.
		GridLayout grid = new GridLayout(2, 0);
		Container box = container(grid, 100, 100);
		Component a = child(box, 0, 50, 10);
		Component b = child(box, 0, 20, 10);
		Component c = child(box, 0, 30, 10);
		grid.setConstraint(a, 0, 0, 2, 1, 0, 0, 0, 0);
		box.layout();
		// a keeps its own width of 50 even though it spans both columns.
		assertBounds(a, 0, 0, 50, 10);
		// b's top is a's height 10 plus the row gap 2.
		assertBounds(b, 0, 12, 20, 10);
		// Column 0 is 25 wide (half of a), so column 1 starts at 27.
		assertBounds(c, 27, 12, 30, 10);
	}

	@Test
	public void gridMeasuresEachChildAtItsOwnCellWithItsOwnInsets() {
		// a takes the free cell 0 of row 0, b is set at cell 1 of row 0 with a left inset of 6,
		// and c takes cell 0 of row 1.
		GridLayout grid = new GridLayout(2, 0);
		Container box = container(grid, 100, 100);
		child(box, 0, 20, 10);
		Component b = child(box, 0, 30, 10);
		Component c = child(box, 0, 40, 10);
		grid.setConstraint(b, 1, 0, 1, 1, 6, 0, 0, 0);
		box.layout();
		// Cell 0 is 40 wide (c, no inset) and cell 1 is 36 (b and its inset), so b keeps its width.
		assertBounds(b, 48, 0, 30, 10);
		assertBounds(c, 0, 12, 40, 10);
	}

	@Test
	public void gridWithoutChildrenOrWithASpanPastItsCellsStillLaysOut() {
		Container empty = container(new GridLayout(), 50, 50);
		assertEquals(0, empty.getLayout().preferredSize(empty).width);

		// A span over cells 1 and 2 of a two-cell row gets cell 1 only: half of its width.
		GridLayout grid = new GridLayout(2, 0);
		Container box = container(grid, 100, 100);
		Component a = child(box, 0, 30, 10);
		grid.setConstraint(a, 1, 0, 2, 1, 0, 0, 0, 0);
		box.layout();
		// Column 0 holds nothing and is 0 wide, so cell 1 starts after the gap of 2.
		assertBounds(a, 2, 0, 15, 10);
	}
}
