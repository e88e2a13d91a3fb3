package com.torvazo.common.task;

/**
 * How a command run by CommandRunner ended.
 */
public enum CommandStatus {
    /** Exited with code 0. */
    SUCCESS,
    /** Could not start, was interrupted, or exited with another code. */
    FAILED,
    /** Still running when the timeout passed; it was destroyed. */
    TIMED_OUT
}
