/*
 * Failure kinds for server replies and requests, free space and file access.
 */
package com.torvazo.common.task;

public enum ErrorType2 {

    SERVER_NOT_REPLY,
    SERVER_REQUEST_FAILED,
    NOT_ENOUGH_SPACE,

    FILE_NOT_FOUND,
    UNABLE_CREATE_FILE,
    FILE_READING_ERROR,
    FILE_WRITING_ERROR,

    UNKNOWN_ERROR

}
