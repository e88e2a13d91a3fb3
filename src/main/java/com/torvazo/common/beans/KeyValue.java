/*
 * Key and value text with no setters here; toString joins them as key=value, printing null for a
 * missing part.
 */
package com.torvazo.common.beans;

public class KeyValue {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
