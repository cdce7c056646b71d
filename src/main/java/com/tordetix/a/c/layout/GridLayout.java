package com.tordetix.a.c.layout;

import com.tordetix.a.c.geometry.Size;
import com.tordetix.ui.Component;
import com.tordetix.ui.Container;
import com.tordetix.util.MathUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Lays children out in a table whose cells are Vectors of components. measureGrid picks the row
 * and column counts, from the rows and columns settings or from the child count, and fills the
 * cells. It places children that have a CellConstraint first and then the rest in child order.
 * computeSizes then gets every child's preferred size and records the widest cell per column and
 * the tallest per row. describe runs only the first step, while doLayout and preferredSize run
 * both in that order on a fresh GridMeasure each call; getGap separates columns and padding
 * separates rows.
 */
public final class GridLayout extends LayoutBase {
    /**
     * Maps each component to its CellConstraint. A component with no entry is placed automatically
     * in the next free cell.
     */
    private Hashtable constraints;
    /**
     * Requested counts, where 0 means measureGrid derives that count from the child count. When
     * both are 0 the grid is near-square.
     */
    private int columns;
    private int rows;
    
    /**
     * Constrained children are marked first, then unconstrained ones take free cells; rowCount
     * becomes the outer count and columnCount the inner count.
     */
    private void measureGrid(GridMeasure gridmeasure, Container container) {
        int childCount = container.getChildCount();
        int givenRows = this.rows;
        int columnCount = this.columns;
        int rowCount;
        if (givenRows == 0 && columnCount == 0) {
        	// columnCount is the integer part of MathUtil.sqrt(childCount) and rowCount grows until
        	// rowCount * columnCount covers childCount; if 10 children give 3, rowCount becomes 4
        	// (12 cells).
        	columnCount = (int)MathUtil.sqrt(childCount) & -1;
            if (columnCount * columnCount < childCount) {
                for (rowCount = columnCount; rowCount * columnCount < childCount; rowCount++) {
                }
            }
            else {
                rowCount = columnCount;
            }
        } else if (givenRows == 0) {
        	// Rows are the child count divided by the given columns, rounded up, so 7 children in
        	// 3 columns need 3 rows.
        	if (childCount % columnCount != 0) {
        		rowCount = childCount / columnCount + 1;
        	} else {
        		rowCount = childCount / columnCount;
        	}
        } else if (columnCount == 0) {
        	// Columns are rounded up the same way, so 7 children over 2 rows need 4 columns.
        	if (childCount % givenRows != 0) {
        		columnCount = childCount / givenRows + 1;
        	} else {
        		columnCount = childCount / givenRows;
        	}
        	rowCount = givenRows;
        } else {
        	// When both counts are given they are used as is, even when the children need more
        	// cells.
        	rowCount = givenRows;
        }
        
        // Holds one Vector per row, each holding one Vector per column, and each of those lists
        // the components in that cell. Rows and cells are created on demand by ensureSize.
        Vector cells = new Vector(4);
        for (int i = 0; i < childCount; i++) {
            Component component = container.getChild(i);
            CellConstraint cellConstraint = this.getConstraint(component);
            // A constrained child is entered in every cell its span covers: rows gridY to gridY +
            // spanY - 1 and columns gridX to gridX + spanX - 1. Overlapping spans stack in one
            // cell. When the fields are -1, both loops run zero times, so that child gets no cell.
            if (cellConstraint != null) {
                int endRow = cellConstraint.gridY + cellConstraint.spanY;
                int endColumn = cellConstraint.gridX + cellConstraint.spanX;
                ensureSize(cells, endRow);
                for (int j = cellConstraint.gridY; j < endRow; j++) {
                    Vector rowCells = (Vector)cells.elementAt(j);
                    ensureSize(rowCells, endColumn);
                    int k = cellConstraint.gridX;
                    while (k < endColumn) {
                        Vector cell = (Vector)rowCells.elementAt(k);
                        cell.addElement(component);
                        ++k;
                    }
                }
            }
        }

        // column and row carry over from child to child, so the search for a free cell resumes
        // after the last unconstrained child. With 3 columns and a constrained child at row 0,
        // column 1, unconstrained children A, B and C land at (0,0), (0,2) and (1,0).
        int column = 0;
        int row = 0;
        int childIndex = 0;
        while (childIndex < childCount) {
            Component child = container.getChild(childIndex);
            CellConstraint childConstraint = this.getConstraint(child);
            if (childConstraint == null) {
                boolean placed = false;
                while (!placed) {
                    ensureSize(cells, row + 1);
                    Vector rowCells = (Vector)cells.elementAt(row);
                    ensureSize(rowCells, columnCount);

                    while (column < columnCount) {
                        Vector cell = (Vector)rowCells.elementAt(column);
                        // Only a cell with no components is free, so cells already taken by
                        // constrained spans are skipped.
                        if (cell.size() == 0) {
                            cell.addElement(child);
                            placed = true;
                            ++column;
                            break;
                        }
                        ++column;
                    }

                    // Reaching the last column wraps to the next row even right after a placement.
                    // The outer loop adds rows as needed, so an unconstrained child always finds a
                    // cell.
                    if (column == columnCount) {
                        column = 0;
                        ++row;
                    }
                }
            }
            ++childIndex;
        }

        // Pads to rowCount by columnCount. Entries added past these bounds by spans or overflow
        // stay in the table but are skipped by every loop that uses the stored counts.
        if (cells.size() < rowCount) {
            ensureSize(cells, rowCount);
        }

        // Every row up to rowCount is padded to columnCount cells, so later loops can index any
        // cell inside those counts.
        for (int l = 0; l < rowCount; ++l) {
            Vector rowCells = (Vector)cells.elementAt(l);
            if (rowCells.size() < columnCount) {
                ensureSize(rowCells, columnCount);
            }
        }

        gridmeasure.rowCount = (short)rowCount;
        gridmeasure.columnCount = (short)columnCount;
        gridmeasure.cells = cells;
    }
    
    /**
     * Appends empty Vectors until the size reaches minSize; null, or minSize at or below the size,
     * changes nothing.
     */
    private static void ensureSize(Vector vector, int minSize) {
        if (vector != null && vector.size() < minSize) {
            for (int i = vector.size(); i < minSize; ++i) {
                vector.ensureCapacity(minSize);
                vector.addElement(new Vector());
            }
        }
    }
    
    /**
     * Returns null for a child never passed to setConstraint; such children take free cells in
     * measureGrid and get a temporary 1 by 1 constraint in doLayout.
     */
    private CellConstraint getConstraint(Component component) {
        return (CellConstraint)this.constraints.get(component);
    }
    
    /**
     * For each inner index, columnWidths records the largest width-based value; for each outer
     * index, rowHeights records the largest height-based value.
     */
    private void computeSizes(GridMeasure gridmeasure, Container container) {
        int childCount = container.getChildCount();
        // Each child's preferred size is fetched once and stored under that child, because a
        // spanning child is visited in every cell it covers. doLayout later reads the same map.
        Hashtable sizes = new Hashtable();
        for (int i = 0; i < childCount; i++) {
            Component component = container.getChild(i);
            sizes.put(component, component.getPreferredSize());
        }
        
        short[] columnWidths = new short[gridmeasure.columnCount];
        short[] rowHeights = new short[gridmeasure.rowCount];
        for (int j = 0; j < gridmeasure.rowCount; ++j) {
            for (int k = 0; k < gridmeasure.columnCount; ++k) {
                Vector cell = (Vector)((Vector)gridmeasure.cells.elementAt(j)).elementAt(k);
                for (int l = 0, count = cell.size(); l < count; ++l) {
                    Component child = (Component)cell.elementAt(l);
                    Size size = (Size)sizes.get(child);
                    CellConstraint cellConstraint = this.getConstraint(child);
                    int widthInsets = 0;
                    int heightInsets = 0;
                    if (cellConstraint != null) {
                    	widthInsets = cellConstraint.insetLeft;
                    	widthInsets += cellConstraint.insetRight;
                    	heightInsets = cellConstraint.insetBottom;
                    	heightInsets += cellConstraint.insetTop;
                    }
                    
                    int width = size.width + widthInsets;
                    int height = size.height + heightInsets;
                    // A constrained child's size plus insets is split evenly over its span, and
                    // cells past its origin also give up one gap or one padding. Width 64 with
                    // spanX 2 and gap 2 counts 32 in the first column and 30 in the second.
                    // Integer division drops remainders, and unconstrained children count their
                    // full size.
                    if (cellConstraint != null) {
                        width /= cellConstraint.spanX;
                        height /= cellConstraint.spanY;
                        if (!(cellConstraint.gridX == k && cellConstraint.gridY == j)) {
                            width -= this.getGap();
                            height -= this.padding;
                        }
                    }
                    // Both arrays start at 0, so a negative share never lowers a column or row.
                    // Values are stored as shorts.
                    if (width > columnWidths[k]) {
                        columnWidths[k] = (short)width;
                    }
                    if (height > rowHeights[j]) {
                        rowHeights[j] = (short)height;
                    }
                }
            }
        }
        gridmeasure.sizes = sizes;
        gridmeasure.columnWidths = columnWidths;
        gridmeasure.rowHeights = rowHeights;
    }

    /**
     * Takes effect at the next measurement; 0 lets measureGrid derive the row count.
     */
    public final void setRows(int rows) {
        this.rows = rows;
    }

    /**
     * Takes effect at the next measurement; 0 lets measureGrid derive the column count.
     */
    public final void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * If any argument is -1, the stored constraint is all -1 with zero insets and the other values
     * are dropped. Such a child holds no cell, so doLayout never positions it. Values are cut to
     * short, and a later call replaces the earlier constraint for the same component.
     */
    public final void setConstraint(Component component, int gridX, int gridY,
                                    int spanX, int spanY, int insetLeft,
                                    int insetTop, int insetRight, int insetBottom) {
        CellConstraint cellConstraint;
        if (gridX == -1 || gridY == -1 || spanX == -1 || spanY == -1
        		|| insetLeft == -1 || insetTop == -1 || insetRight == -1 || insetBottom == -1) {
            cellConstraint = new CellConstraint(this);
        } else {
            cellConstraint = new CellConstraint(this, (short)gridX, (short)gridY,
                    (short)spanX, (short)spanY, (short)insetLeft,
                    (short)insetTop, (short)insetRight, (short)insetBottom);
        }
        this.constraints.put(component, cellConstraint);
    }

    /**
     * Takes columns first, then rows; 0 for either lets measureGrid derive it.
     */
    public GridLayout(int columns, int rows) {
        super();
        this.constraints = new Hashtable();
        this.columns = 0;
        this.rows = 0;
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Both counts are 0, so the grid is sized near-square from the child count.
     */
    public GridLayout() {
        super();
        this.constraints = new Hashtable();
        this.columns = 0;
        this.rows = 0;
    }

	/**
	 * Returns null when there are no children or the measured grid has no rows or columns.
	 * Otherwise it returns Integer 3, the child count, rowCount, columnCount and a rowCount *
	 * columnCount array of props. Only measureGrid runs, so no preferred sizes are read.
	 */
	@Override
	public final Object[] describe(Container container) {
		Object[] description = null;
		int childCount = container.getChildCount();
		if (childCount > 0) {
			GridMeasure gridMeasure = new GridMeasure(this);
			measureGrid(gridMeasure, container);
			if ((gridMeasure.rowCount > 0) && (gridMeasure.columnCount > 0)) {
				// j holds the cell count first and is then reused as the cell index below.
				int j = gridMeasure.rowCount * gridMeasure.columnCount;
				Object[] fields = new Object[5];
				fields[0] = new Integer(3);
				fields[1] = new Integer(childCount);
				fields[2] = new Integer(gridMeasure.rowCount);
				fields[3] = new Integer(gridMeasure.columnCount);
				Object[] cellProps = new Object[j];
				fields[4] = cellProps;
				for (int k = 0; k < cellProps.length; k++) {
					cellProps[k] = null;
				}
				for (int k = 0; k < gridMeasure.rowCount; k++) {
					Vector rowCells = (Vector)gridMeasure.cells.elementAt(k);
					for (int m = 0; m < gridMeasure.columnCount; m++) {
						Vector cell = (Vector)rowCells.elementAt(m);
						int count = cell.size();
						for (int index = 0; index < count; index++) {
							Component child = (Component)cell.elementAt(index);
							// The index is outer-major: with columnCount 3, outer 1 and inner 2 give
							// 5. Where components share a cell, the last one listed wins; empty
							// cells stay null.
							j = (k * gridMeasure.columnCount + m);
							cellProps[j] = child.props;
						}
					}
				}
				description = fields;
			}
		}
		return description;
	}

	/**
	 * Measures and sizes the grid, then walks the cells row by row. Each child is positioned once,
	 * from its origin cell, inside the space its span covers, and it is shrunk when its preferred
	 * size plus insets does not fit.
	 */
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
    	// Fills the shared Component.tempRect with the inner rect, whose origin is read below.
    	container.getInnerRect(Component.tempRect);
        GridMeasure gridmeasure = new GridMeasure(this);
        this.measureGrid(gridmeasure, container);
        this.computeSizes(gridmeasure, container);
        
        short totalWidth = 0;
        for (short i = 0; i < gridmeasure.columnCount; ++i) {
            if (i > 0) {
                totalWidth += (short)this.getGap();
            }
            totalWidth += gridmeasure.columnWidths[i];
        }
        
        short totalHeight = 0;
        for (int j = 0; j < gridmeasure.rowCount; ++j) {
            if (j > 0) {
                totalHeight += this.padding;
            }
            totalHeight += gridmeasure.rowHeights[j];
        }

        int left;
        // A negative inner origin is treated as 0.
        if (Component.tempRect.left > 0) {
            left = Component.tempRect.left;
        }
        else {
            left = 0;
        }

        int top;
        if (Component.tempRect.top > 0) {
            top = Component.tempRect.top;
        }
        else {
            top = 0;
        }

        // rowOffset grows by each row height plus padding, and columnOffset by each column width
        // plus gap. With widths 30 and 20 and gap 2, the third column starts 54 in.
        int rowOffset = 0;
        
        for (int row = 0; row < gridmeasure.rowCount; ++row) {
            Vector rowCells = (Vector)gridmeasure.cells.elementAt(row);
            int columnOffset = 0;
            for (int column = 0; column < gridmeasure.columnCount; ++column) {
                Vector cell = (Vector)rowCells.elementAt(column);
                for (int index = 0; index < cell.size(); ++index) {
                    Component child = (Component)cell.elementAt(index);
                    CellConstraint cellConstraint = this.getConstraint(child);

                    // An unconstrained child gets a 1 by 1 constraint at the cell it sits in, with
                    // no insets, so it always passes the origin test below.
                    if (cellConstraint == null) {
                        cellConstraint = new CellConstraint(this, (short)column, (short)row,
                                (short)1, (short)1,
                                (short)0, (short)0, (short)0, (short)0);
                    }
                    
                    // A spanning child is listed in every cell it covers but is positioned only
                    // from its origin cell. Span sums stop at the grid edge.
                    if (cellConstraint.gridX == column && cellConstraint.gridY == row) {
                        short spanWidth = 0;
                        short spanHeight = 0;
                        // Space across the span includes the gaps between cells: widths 30 and 20
                        // with gap 2 give 52.
                        for (short spanColumn = (short)column; spanColumn < column + cellConstraint.spanX && spanColumn < gridmeasure.columnCount; ++spanColumn) {
                            if (spanColumn > column) {
                                spanWidth += (short)this.getGap();
                            }
                            spanWidth += gridmeasure.columnWidths[spanColumn];
                        }

                        for (short spanRow = (short)row; spanRow < row + cellConstraint.spanY && spanRow < gridmeasure.rowCount; ++spanRow) {
                            if (spanRow > row) {
                                spanHeight += this.padding;
                            }
                            spanHeight += gridmeasure.rowHeights[spanRow];
                        }

                        // This is the Size object stored in the map by computeSizes, and it is
                        // changed in place below.
                        Size size = (Size)gridmeasure.sizes.get(child);
                        // Sizes only shrink to fit, never below 0: with 52 available, width 60 and
                        // insets 2 and 3 give spareWidth = -13, so the width becomes 47.
                        int spareWidth = spanWidth - (size.width + cellConstraint.insetLeft + cellConstraint.insetRight);
                        if (spareWidth < 0) {
                            size.width += (short)spareWidth;
                        }
                        
                        if (size.width < 0) {
                            size.width = 0;
                        }
                        
                        int spareHeight = spanHeight - (size.height + cellConstraint.insetTop + cellConstraint.insetBottom);
                        if (spareHeight < 0) {
                            size.height += (short)spareHeight;
                        }
                        
                        if (size.height < 0) {
                            size.height = 0;
                        }
                        
                        child.setBounds(columnOffset + top + cellConstraint.insetLeft - Component.tempRect.top,
                                        rowOffset + left + cellConstraint.insetTop - Component.tempRect.left,
                                        size.width, size.height);
                    }
                }
                columnOffset += gridmeasure.columnWidths[column] + (short)this.getGap();
            }
            rowOffset += gridmeasure.rowHeights[row] + this.padding;
        }
    }

	@Override
	public final void removeComponent(Component component) {
	}
	
	/**
	 * Sums the row heights and column widths and adds the container insets read straight from
	 * props. It then adds one padding between rows and one gap between columns. Three rows of 10,
	 * 12 and 8 with padding 2 give 34 down, before insets.
	 */
	@Override
	public final Size preferredSize(Container container) {
		GridMeasure gridmeasure = new GridMeasure(this);
		this.measureGrid(gridmeasure, container);
		this.computeSizes(gridmeasure, container);
		Size size = new Size();
		for (int i = 0; i < gridmeasure.rowHeights.length; ++i) {
			size.height += gridmeasure.rowHeights[i];
		}
		for (int i = 0; i < gridmeasure.columnWidths.length; ++i) {
			size.width += gridmeasure.columnWidths[i];
		}
		
		size.width += container.props[19]
				+ container.props[20]
				+ container.props[15]
				+ container.props[17];
		size.height += container.props[21]
				+ container.props[22]
				+ container.props[16]
				+ container.props[18];
		
		// Adds rowCount - 1 paddings and columnCount - 1 gaps, so a single row or column adds
		// none.
		for (int i = 0; i < gridmeasure.rowCount; i++) {
			if (i > 0) {
				size.height += this.padding;
			}
		}
		for (int i = 0; i < gridmeasure.columnCount; i++) {
			if (i > 0) {
				size.width += this.gap;
			}
		}
		return size;
	}
}
