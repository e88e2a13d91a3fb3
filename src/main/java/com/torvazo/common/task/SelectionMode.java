package com.torvazo.common.task;

/**
 * How multiple selection behaves in a chooser: AUTO selects while any item is selected,
 * ENABLED waits for a long press to start it, STARTED means the long press has started it.
 */
public enum SelectionMode {

    AUTO,
    ENABLED,
    STARTED

}
