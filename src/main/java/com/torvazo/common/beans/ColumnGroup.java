/*
 * An ActionGroup that also fixes a column count of at least one and keeps its own separate mutable
 * list of names.
 */
package com.torvazo.common.beans;

import java.util.ArrayList;
import java.util.List;

public class ColumnGroup extends ActionGroup {

    private final List<String> names = new ArrayList<String>();
    private int columnCount;

    public ColumnGroup(final String name, final int columnCount) {
        super(name);
        this.columnCount = columnCount;
        // The count is assigned before the check, but any value below 1, such as 0, throws, so no
        // object is returned.
        if (columnCount < 1) {
            throw new IllegalArgumentException("Invalid column number: " + columnCount);
        }
    }

    public ColumnGroup(final int columnCount) {
        this(null, columnCount);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public List<String> getNames() {
        return names;
    }
}
