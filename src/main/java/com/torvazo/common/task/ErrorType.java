/*
 * Failure kinds for file creation, free space, writing and reading.
 */
package com.torvazo.common.task;

public enum ErrorType {

    UNABLE_CREATE_FILE,
    NOT_ENOUGH_SPACE,
    WRITE_ERROR,
    READ_ERROR,
    UNKNOWN_ERROR

}
