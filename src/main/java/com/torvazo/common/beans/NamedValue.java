/*
 * Pairs a fixed int id with a nullable string; valueOrDefault substitutes the caller's fallback
 * while the string is null.
 */
package com.torvazo.common.beans;

public class NamedValue {

    private final int id;
    private String value;

    public NamedValue(final int id, final String initialValue) {
        this.id = id;
        this.value = initialValue;
    }

    public int getId() {
        return this.id;
    }

    public String valueOrDefault(final String fallbackValue) {
        return this.value != null ? this.value : fallbackValue;
    }
}
