/*
 * Wraps a non-empty key and derives two related keys from it by suffix; toString gives back the
 * plain key.
 */
package com.torvazo.common.beans;

import com.torvazo.common.StorageUtils;

public class RequestKey {

    private final String key;
    private final String lastRequestKey;
    private final String lastUpdateKey;

    public RequestKey(final String key) {
        // A null or empty key throws, so every instance has a usable key.
        if (StorageUtils.isNullOrEmpty(key)) {
            throw new IllegalArgumentException("Invalid request key: " + key);
        }
        this.key = key;
        // For example, the key feed gives feed-lr and feed-lu.
        lastRequestKey = key + "-lr";
        lastUpdateKey = key + "-lu";
    }

    public String getKey() {
        return key;
    }

    public String getLastRequestKey() {
        return lastRequestKey;
    }

    public String getLastUpdateKey() {
        return lastUpdateKey;
    }

    @Override
    public String toString() {
        return key;
    }
}
