package com.torvazo.common.task;

/**
 * State of a chooser's Done action: DONE when something can be chosen, LOADING while the list loads,
 * NO_SELECTION when there is nothing to choose.
 */
public enum DoneState {

    DONE,
    LOADING,
    NO_SELECTION

}
