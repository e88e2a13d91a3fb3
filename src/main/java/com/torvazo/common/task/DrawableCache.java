/*
 * Cache of BitmapDrawables keyed by a string and a ThumbSize, which also gives access to a
 * BitmapStore.
 */
package com.torvazo.common.task;

import android.graphics.drawable.BitmapDrawable;

public interface DrawableCache {
    BitmapDrawable get(String key, ThumbSize size);
    void put(String key, ThumbSize size, BitmapDrawable drawable);
    void clear();

    BitmapStore getStore();
}
