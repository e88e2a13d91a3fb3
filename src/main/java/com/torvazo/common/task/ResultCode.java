/*
 * Task outcomes; both failure kinds count as failures, and CANCELED does not.
 */
package com.torvazo.common.task;

public enum ResultCode {

    SUCCESS,
    CANCELED,
    FAILED,
    FAILED_ALLOWS_RETRY;

    public boolean isFailure() {
        return this == FAILED || this == FAILED_ALLOWS_RETRY;
    }
}
