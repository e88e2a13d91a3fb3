/*
 * A named request value that must be a boxed primitive, Character, Boolean, String, FileRef or
 * BinaryData; RequestBuilder uses isPrimitive and isBinary to route it into the encoded params or
 * a multipart file part.
 */
package com.torvazo.common.beans;

import com.torvazo.common.FileRef;
import com.torvazo.common.StorageUtils;

public class RequestParam {

    private final String name;
    private final Object value;

    public RequestParam(final String name, final Object value) {
        this.name = name;
        this.value = value;
        // Fields are assigned before the checks so that toString can describe the rejected param
        // in the message.
        if (StorageUtils.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("Invalid param name: " + toString());
        }
        // A null value is neither primitive nor binary, so it throws here.
        if (!isPrimitive() && !isBinary()) {
            throw new IllegalArgumentException("Invalid param value: " + toString());
        }
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public boolean isPrimitive() {
        return value instanceof Byte ||
                value instanceof Short ||
                value instanceof Integer ||
                value instanceof Float ||
                value instanceof Long ||
                value instanceof Double ||
                value instanceof Character ||
                value instanceof Boolean ||
                value instanceof String;
    }

    public boolean isBinary() {
        return value instanceof FileRef ||
                value instanceof BinaryData;
    }

    @Override
    public String toString() {
        // Prints the value's class, never the value itself, e.g. size=class java.lang.Integer, or
        // name=null for a null value.
        return name + "=" + String.valueOf(value == null ? null : value.getClass());
    }
}
