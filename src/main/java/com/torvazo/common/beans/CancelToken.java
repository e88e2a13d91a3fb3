/*
 * Cancellation flag, volatile so that a set on one thread is seen by loops polling it on another.
 */
package com.torvazo.common.beans;

public class CancelToken {

    private volatile boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
