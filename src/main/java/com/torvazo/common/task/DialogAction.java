package com.torvazo.common.task;

/**
 * The button a dialog was closed with; NONE when it was closed without one.
 */
public enum DialogAction {
    NONE,
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
