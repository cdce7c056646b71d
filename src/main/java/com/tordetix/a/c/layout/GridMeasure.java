/*
 * Holds the results of one grid measurement. measureGrid sets rowCount, columnCount and cells, and
 * then computeSizes sets sizes, columnWidths and rowHeights. GridLayout makes a new one for each
 * call.
 */
package com.tordetix.a.c.layout;

import java.util.Hashtable;
import java.util.Vector;

final class GridMeasure {    
    public short rowCount;
    public short columnCount;
    public short[] rowHeights;
    public short[] columnWidths;

    final GridLayout layout;
    Hashtable sizes;
    Vector cells;

    GridMeasure(GridLayout gridlayout) {
        this.layout = gridlayout;
        this.rowCount = 0;
        this.columnCount = 0;
        this.rowHeights = null;
        this.columnWidths = null;
        this.sizes = null;
        this.cells = null;
    }
}
