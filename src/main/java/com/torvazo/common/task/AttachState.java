/*
 * Three attachment states: none, attached or detached.
 */
package com.torvazo.common.task;

public enum AttachState {

    NONE,
    ATTACHED,
    DETACHED

}
