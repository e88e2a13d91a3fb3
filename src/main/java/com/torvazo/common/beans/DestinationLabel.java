package com.torvazo.common.beans;

import com.torvazo.common.task.ResultCode;

public class DestinationLabel {
    private ResultCode destination;
    private String label;

    public DestinationLabel() {
    }

    public DestinationLabel(ResultCode destination, String label) {
        this.destination = destination;
        this.label = label;
    }

    public ResultCode getDestination() {
        return destination;
    }

    public DestinationLabel setDestination(ResultCode destination) {
        this.destination = destination;
        return this;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Surrounding whitespace is trimmed. Null is kept as null.
     */
    public DestinationLabel setLabel(String label) {
        this.label = label != null? label.trim() : label;
        return this;
    }
}
