/*
 * Pairs a string key with a BitmapEntry; both stay as constructed, since no setters are defined.
 */
package com.torvazo.common.beans;

public class ResultPair {

    private String key;
    private BitmapEntry value;

    public ResultPair(final String key, final BitmapEntry value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public BitmapEntry getValue() {
        return value;
    }
}
