package com.torvazo.common.beans;

import com.torvazo.common.task.MediaType;

/**
 * Immutable pair of a status and its message text.
 */
public class StatusMessage {
    private final MediaType status;
    private final String message;

    public StatusMessage(MediaType status, String message) {
        this.status = status;
        this.message = message;
    }

    public MediaType getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
