/*
 * Mutable box for one value of any type, null until setValue is called.
 */
package com.torvazo.common.beans;

public class ValueHolder<O> {
    private O value;

    public O getValue() {
        return value;
    }

    public void setValue(O value) {
        this.value = value;
    }
}
