/*
 * Holds one grid child's placement for GridLayout: its starting cell, with gridY indexing rows and
 * gridX columns, its span, and its insets, all as shorts. The one-argument constructor sets grid
 * and span fields to -1 and insets to 0. The full constructor stores the values as given.
 */
package com.tordetix.a.c.layout;

public final class CellConstraint {

    /**
     * Spans count cells covered from the origin cell, and insets are subtracted from the space the
     * span gives the child.
     */
    public short spanY;
    public short spanX;
    public short gridY;
    public short gridX;
    public short insetRight;
    public short insetLeft;
    public short insetBottom;
    public short insetTop;
    final GridLayout layout;
    
    public CellConstraint(GridLayout gridlayout) {
        super();
        this.layout = gridlayout;
        this.spanY = -1;
        this.spanX = -1;
        this.gridY = -1;
        this.gridX = -1;
        this.insetRight = 0;
        this.insetLeft = 0;
        this.insetBottom = 0;
        this.insetTop = 0;
    }
    
    public CellConstraint(GridLayout gridlayout, short gridX, short gridY,
    		short spanX, short spanY,
    		short insetLeft, short insetTop,
    		short insetRight, short insetBottom) {
        super();
        this.layout = gridlayout;
        this.gridX = gridX;
        this.gridY = gridY;
        this.spanX = spanX;
        this.spanY = spanY;
        this.insetLeft = insetLeft;
        this.insetTop = insetTop;
        this.insetRight = insetRight;
        this.insetBottom = insetBottom;
    }
}
