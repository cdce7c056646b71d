package com.tordetix.a.c.layout;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Result of one grid measurement; every field starts empty and is filled by GridLayout.
 */
final class GridMeasure {    
    public short columnCount;
    public short rowCount;
    public short[] columnWidths;
    public short[] rowHeights;

    final GridLayout layout;
    Hashtable constraints;
    Vector cells;

    GridMeasure(GridLayout gridlayout) {
        this.layout = gridlayout;
        this.columnCount = 0;
        this.rowCount = 0;
        this.columnWidths = null;
        this.rowHeights = null;
        this.constraints = null;
        this.cells = null;
    }
}
