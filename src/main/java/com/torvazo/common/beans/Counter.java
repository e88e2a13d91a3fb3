/*
 * Adds int or long amounts to one long running total, which getValue reads back.
 */
package com.torvazo.common.beans;

public class Counter {

    private long value;

    public void add(final int i) {
        this.value += i;
    }

    public void add(final long i) {
        this.value += i;
    }

    public long getValue() {
        return this.value;
    }
}
