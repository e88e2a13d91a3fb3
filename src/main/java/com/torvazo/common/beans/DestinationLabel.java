/*
 * Pairs a ResultCode with a text label; both setters return this so calls chain.
 */
package com.torvazo.common.beans;

import com.torvazo.common.task.ResultCode;

public class DestinationLabel {
    private ResultCode resultCode;
    private String label;

    public DestinationLabel() {
    }

    public DestinationLabel(ResultCode resultCode, String label) {
        this.resultCode = resultCode;
        this.label = label;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public DestinationLabel setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Trims the label, so " a.txt " becomes "a.txt"; null stays null. The two-argument constructor
     * stores its label without trimming.
     */
    public DestinationLabel setLabel(String label) {
        this.label = label != null? label.trim() : label;
        return this;
    }
}
