/*
 * Public-field pair of a ThumbSize and the BitmapDrawable kept for it, set by the constructor but
 * open to change.
 */
package com.torvazo.common.beans;

import android.graphics.drawable.BitmapDrawable;

import com.torvazo.common.task.ThumbSize;

public class CachedDrawable {
    public ThumbSize key;
    public BitmapDrawable drawable;

    public CachedDrawable(ThumbSize key, BitmapDrawable drawable) {
        this.key = key;
        this.drawable = drawable;
    }
}
