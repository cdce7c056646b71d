package com.tordetix.a.c.layout;

import com.tordetix.a.c.geometry.Size;
import com.tordetix.ui.Component;
import com.tordetix.ui.Container;
import com.tordetix.util.MathUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Places children in a table of cell lists indexed [outer][inner]; a zero row or column count is
 * derived from the child count.
 */
public final class GridLayout extends LayoutBase {
    private Hashtable constraints;
    private int columns;
    private int rows;
    
    /**
     * Constrained children are marked first, then unconstrained ones take free cells; n4 becomes
     * the outer count and n3 the inner count.
     */
    private void measureGrid(GridMeasure gridmeasure, Container container) {
        int n = container.getChildCount();
        int n2 = this.rows;
        int n3 = this.columns;
        int n4;
        if (n2 == 0 && n3 == 0) {
        	// n3 is the integer part of MathUtil.sqrt(n) and n4 grows until n4 * n3 covers n; if
        	// 10 children give 3, n4 becomes 4 (12 cells).
        	n3 = (int)MathUtil.sqrt(n) & -1;
            if (n3 * n3 < n) {
                for (n4 = n3; n4 * n3 < n; n4++) {
                }
            }
            else {
                n4 = n3;
            }
        } else if (n2 == 0) {
        	// Ceiling division: 7 children in 3 columns need 3 outer entries.
        	if (n % n3 != 0) {
        		n4 = n / n3 + 1;
        	} else {
        		n4 = n / n3;
        	}
        } else if (n3 == 0) {
        	// The same ceiling applies to the inner count: 7 children over 2 rows give 4.
        	if (n % n2 != 0) {
        		n3 = n / n2 + 1;
        	} else {
        		n3 = n / n2;
        	}
        	n4 = n2;
        } else {
        	n4 = n2;
        }
        
        Vector vector = new Vector(4);
        for (int i = 0; i < n; i++) {
            Component component = container.getChild(i);
            CellConstraint cellConstraint = this.getConstraint(component);
            if (cellConstraint != null) {
                // A constraint marks every cell in its span, so one component can fill many cells
                // and cells can overlap. A -1 field gives an empty range, so that component gets
                // no cell here or in the next pass.
                int n6 = cellConstraint.gridY + cellConstraint.spanY;
                int n7 = cellConstraint.gridX + cellConstraint.spanX;
                ensureSize(vector, n6);
                for (int j = cellConstraint.gridY; j < n6; j++) {
                    Vector vector2 = (Vector)vector.elementAt(j);
                    ensureSize(vector2, n7);
                    int k = cellConstraint.gridX;
                    while (k < n7) {
                        Vector vector3 = (Vector)vector2.elementAt(k);
                        vector3.addElement(component);
                        ++k;
                    }
                }
            }
        }

        int n9 = 0;
        int n10 = 0;
        int n11 = 0;
        // Unconstrained children take the first empty cell in reading order from where the last
        // one stopped; the cursor never moves back, and outer entries are added as needed.
        while (n11 < n) {
            Component component2 = container.getChild(n11);
            CellConstraint cellConstraint2 = this.getConstraint(component2);
            if (cellConstraint2 == null) {
                boolean b = false;
                while (!b) {
                    ensureSize(vector, n10 + 1);
                    Vector vector4 = (Vector)vector.elementAt(n10);
                    ensureSize(vector4, n3);

                    while (n9 < n3) {
                        Vector vector5 = (Vector)vector4.elementAt(n9);
                        if (vector5.size() == 0) {
                            vector5.addElement(component2);
                            b = true;
                            ++n9;
                            break;
                        }
                        ++n9;
                    }

                    if (n9 == n3) {
                        n9 = 0;
                        ++n10;
                    }
                }
            }
            ++n11;
        }

        // Pads to n4 by n3. Entries added past these bounds by spans or overflow stay in the table
        // but are skipped by every loop that uses the stored counts.
        if (vector.size() < n4) {
            ensureSize(vector, n4);
        }

        for (int l = 0; l < n4; ++l) {
            Vector vector6 = (Vector)vector.elementAt(l);
            if (vector6.size() < n3) {
                ensureSize(vector6, n3);
            }
        }

        // Both counts are cast to short.
        gridmeasure.columnCount = (short)n4;
        gridmeasure.rowCount = (short)n3;
        gridmeasure.cells = vector;
    }
    
    /**
     * Appends empty Vectors until the size reaches n; null, or n at or below the size, changes
     * nothing.
     */
    private static void ensureSize(Vector vector, int n) {
        if (vector != null && vector.size() < n) {
            for (int n2 = vector.size(), i = n2; i < n; ++i) {
                vector.ensureCapacity(n);
                vector.addElement(new Vector());
            }
        }
    }
    
    private CellConstraint getConstraint(Component component) {
        return (CellConstraint)this.constraints.get(component);
    }
    
    /**
     * For each inner index, rowHeights records the largest width-based value; for each outer
     * index, columnWidths records the largest height-based value.
     */
    private void computeSizes(GridMeasure gridmeasure, Container container) {
        int n = container.getChildCount();
        Hashtable hashtable = new Hashtable();
        for (int i = 0; i < n; i++) {
            Component component = container.getChild(i);
            hashtable.put(component, component.getPosition());
        }
        
        short[] rowHeights = new short[gridmeasure.rowCount];
        short[] columnWidths = new short[gridmeasure.columnCount];
        for (int j = 0; j < gridmeasure.columnCount; ++j) {
            for (int k = 0; k < gridmeasure.rowCount; ++k) {
                Vector vector = (Vector)((Vector)gridmeasure.cells.elementAt(j)).elementAt(k);
                for (int l = 0, count = vector.size(); l < count; ++l) {
                    Component component2 = (Component)vector.elementAt(l);
                    Size size = (Size)hashtable.get(component2);
                    CellConstraint cellConstraint = this.getConstraint(component2);
                    int n2 = 0;
                    int n3 = 0;
                    if (cellConstraint != null) {
                    	n2 = cellConstraint.insetLeft;
                    	n2 += cellConstraint.insetTop;
                    	n3 = cellConstraint.insetBottom;
                    	n3 += cellConstraint.insetRight;
                    }
                    
                    // Size plus insets is split across the span; width 40 with insets 2 and 3 over
                    // spanX 2 gives 22, then 20 outside its matching cell.
                    int n5 = size.width + n2;
                    int n6 = size.height + n3;
                    if (cellConstraint != null) {
                        // A component found in a cell always has spans of at least 1, so these
                        // divisions never see zero.
                        n5 /= (int)cellConstraint.spanX;
                        n6 /= (int)cellConstraint.spanY;
                        if (!(cellConstraint.gridX == k && cellConstraint.gridY == j)) {
                            n5 -= this.getGap();
                            n6 -= this.padding;
                        }
                    }
                    if (n5 > (int)rowHeights[k]) {
                        rowHeights[k] = (short)n5;
                    }
                    if (n6 > (int)columnWidths[j]) {
                        columnWidths[j] = (short)n6;
                    }
                }
            }
        }
        gridmeasure.constraints = hashtable;
        gridmeasure.rowHeights = rowHeights;
        gridmeasure.columnWidths = columnWidths;
    }

    public final void setRows(int rows) {
        this.rows = rows;
    }

    public final void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * Any -1 argument discards all the others and stores the all -1 constraint; other values are
     * cast to short. A later call replaces the earlier constraint.
     */
    public final void setConstraint(Component component, int gridX, int gridY,
                                    int spanX, int spanY, int insetLeft,
                                    int insetRight, int insetTop, int insetBottom) {
        CellConstraint cellConstraint2;
        if (gridX == -1 || gridY == -1 || spanX == -1 || spanY == -1
        		|| insetLeft == -1 || insetRight == -1 || insetTop == -1 || insetBottom == -1) {
            cellConstraint2 = new CellConstraint(this);
        } else {
            cellConstraint2 = new CellConstraint(this, (short)gridX, (short)gridY,
                    (short)spanX, (short)spanY, (short)insetLeft,
                    (short)insetRight, (short)insetTop, (short)insetBottom);
        }
        this.constraints.put(component, cellConstraint2);
    }

    public GridLayout(int columns, int rows) {
        super();
        this.constraints = new Hashtable();
        this.columns = 0;
        this.rows = 0;
        this.columns = columns;
        this.rows = rows;
    }

    public GridLayout() {
        super();
        this.constraints = new Hashtable();
        this.columns = 0;
        this.rows = 0;
    }

	@Override
	public final Object[] describe(Container container) {
		Object[] arrayOfObject1 = null;
		int i = container.getChildCount();
		if (i > 0) {
			GridMeasure gridMeasure = new GridMeasure(this);
			measureGrid(gridMeasure, container);
			if ((gridMeasure.columnCount > 0) && (gridMeasure.rowCount > 0)) {
				int j = gridMeasure.columnCount * gridMeasure.rowCount;
				Object[] arrayOfObject2 = new Object[5];
				arrayOfObject2[0] = new Integer(3);
				arrayOfObject2[1] = new Integer(i);
				arrayOfObject2[2] = new Integer(gridMeasure.columnCount);
				arrayOfObject2[3] = new Integer(gridMeasure.rowCount);
				Object[] arrayOfObject3 = new Object[j];
				arrayOfObject2[4] = arrayOfObject3;
				for (int k = 0; k < arrayOfObject3.length; k++) {
					arrayOfObject3[k] = null;
				}
				for (int k = 0; k < gridMeasure.columnCount; k++) {
					Vector vector1 = (Vector)gridMeasure.cells.elementAt(k);
					for (int m = 0; m < gridMeasure.rowCount; m++) {
						Vector vector2 = (Vector)vector1.elementAt(m);
						int n = vector2.size();
						for (int i1 = 0; i1 < n; i1++) {
							Component localCanvas = (Component)vector2.elementAt(i1);
							// The index is outer-major: with rowCount 3, outer 1 and inner 2 give
							// 5. Where components share a cell, the last one listed wins; empty
							// cells stay null.
							j = (k * gridMeasure.rowCount + m);
							arrayOfObject3[j] = localCanvas.props;
						}
					}
				}
				arrayOfObject1 = arrayOfObject2;
			}
		}
		return arrayOfObject1;
	}

	@Override
	public final void doLayout(Container container) {
		container.getBorderLeft();
		container.getBorderRight();
		container.getPaddingLeft();
		container.getPaddingRight();
		container.getBorderTop();
		container.getBorderBottom();
		container.getPaddingTop();
		container.getPaddingBottom();
    	// This fills the static tempRect that the offsets below read, so it must run first.
    	container.getInnerRect(Component.tempRect);
        GridMeasure gridmeasure = new GridMeasure(this);
        this.measureGrid(gridmeasure, container);
        this.computeSizes(gridmeasure, container);
        
        short n6 = 0;
        for (short i = 0; i < gridmeasure.rowCount; ++i) {
            if (i > 0) {
                n6 += (short)this.getGap();
            }
            n6 += gridmeasure.rowHeights[i];
        }
        
        short n7 = 0;
        for (int j = 0; j < gridmeasure.columnCount; ++j) {
            if (j > 0) {
                n7 += this.padding;
            }
            n7 += gridmeasure.columnWidths[j];
        }

        int n9;
        // Both origins are clamped to at least 0, but setBounds subtracts the raw values, so a top
        // of 5 cancels out while a top of -3 shifts by 3.
        if (Component.tempRect.left > 0) {
            n9 = Component.tempRect.left;
        }
        else {
            n9 = 0;
        }

        int n10;
        if (Component.tempRect.top > 0) {
            n10 = Component.tempRect.top;
        }
        else {
            n10 = 0;
        }

        int n11 = 0;
        
        for (int k = 0; k < gridmeasure.columnCount; ++k) {
            Vector vector = (Vector)gridmeasure.cells.elementAt(k);
            int n13 = 0;
            for (int l = 0; l < gridmeasure.rowCount; ++l) {
                Vector vector2 = (Vector)vector.elementAt(l);
                for (int n15 = 0; n15 < vector2.size(); ++n15) {
                    Component component2 = (Component)vector2.elementAt(n15);
                    CellConstraint cellConstraint = this.getConstraint(component2);

                    // An unconstrained child gets a 1x1 constraint at its own cell with no insets,
                    // so it is placed where it is found.
                    if (cellConstraint == null) {
                        cellConstraint = new CellConstraint(this, (short)l, (short)k,
                                (short)1, (short)1,
                                (short)0, (short)0, (short)0, (short)0);
                    }
                    
                    // A spanning component is placed once, at its matching cell; the other cells
                    // it covers are skipped.
                    if (cellConstraint.gridX == l && cellConstraint.gridY == k) {
                        short n17 = 0;
                        short n18 = 0;
                        // Space across the span includes the gaps between cells: heights 30 and 20
                        // with gap 2 give 52.
                        for (short n19 = (short)l; n19 < l + cellConstraint.spanX && n19 < gridmeasure.rowCount; ++n19) {
                            if (n19 > l) {
                                n17 += (short)this.getGap();
                            }
                            n17 += gridmeasure.rowHeights[n19];
                        }

                        for (short n20 = (short)k; n20 < k + cellConstraint.spanY && n20 < gridmeasure.columnCount; ++n20) {
                            if (n20 > k) {
                                n18 += this.padding;
                            }
                            n18 += gridmeasure.columnWidths[n20];
                        }

                        Size size = (Size)gridmeasure.constraints.get(component2);
                        // Sizes only shrink to fit, never below 0: with 52 available, width 60 and
                        // insets 2 and 3 give n22 = -13, so the width becomes 47.
                        int n22 = n17 - (size.width + cellConstraint.insetLeft + cellConstraint.insetTop);
                        if (n22 < 0) {
                            size.width += (short)n22;
                        }
                        
                        if (size.width < 0) {
                            size.width = 0;
                        }
                        
                        int n23 = n18 - (size.height + cellConstraint.insetRight + cellConstraint.insetBottom);
                        if (n23 < 0) {
                            size.height += (short)n23;
                        }
                        
                        if (size.height < 0) {
                            size.height = 0;
                        }
                        
                        component2.setBounds(n13 + n10 + cellConstraint.insetLeft - Component.tempRect.top,
                                             n11 + n9 + cellConstraint.insetRight - Component.tempRect.left,
                                             size.width, size.height);
                    }
                }
                // The inner offset advances by cell size plus gap, matching the span sums above.
                n13 += gridmeasure.rowHeights[l] + (short)this.getGap();
            }
            n11 += gridmeasure.columnWidths[k] + this.padding;
        }
    }

	@Override
	public final void removeComponent(Component component) {
	}
	
	@Override
	public final Size preferredSize(Container container) {
		GridMeasure gridmeasure = new GridMeasure(this);
		this.measureGrid(gridmeasure, container);
		this.computeSizes(gridmeasure, container);
		Size size = new Size();
		for (int i = 0; i < gridmeasure.columnWidths.length; ++i) {
			size.height += gridmeasure.columnWidths[i];
		}
		for (int i = 0; i < gridmeasure.rowHeights.length; ++i) {
			size.width += gridmeasure.rowHeights[i];
		}
		
		size.width += container.props[19]
				+ container.props[20]
				+ container.props[15]
				+ container.props[17];
		size.height += container.props[21]
				+ container.props[22]
				+ container.props[16]
				+ container.props[18];
		
		for (int i = 0; i < gridmeasure.columnCount; i++) {
			if (i > 0) {
				size.height += this.padding;
			}
		}
		for (int i = 0; i < gridmeasure.rowCount; i++) {
			if (i > 0) {
				size.width += this.gap;
			}
		}
		return size;
	}
}
