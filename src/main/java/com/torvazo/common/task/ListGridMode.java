package com.torvazo.common.task;

/**
 * Which view of a ListGridSwitcher shows the items: the list or the grid.
 */
public enum ListGridMode {
    LIST,
    GRID
}
