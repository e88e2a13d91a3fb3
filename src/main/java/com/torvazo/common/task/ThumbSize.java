package com.torvazo.common.task;

import android.content.res.Resources;

import com.torvazo.common.StorageUtils;

/**
 * Square thumbnail sizes of 32, 64 and 96 units, passed through StorageUtils.dpToPx on each
 * call.
 */
public enum ThumbSize {
    SMALL(32, 32),
    MEDIUM(64, 64),
    BIG(96, 96);

    private int width;
    private int height;

    ThumbSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(Resources res) {
        return StorageUtils.dpToPx(res, width);
    }

    public int getHeight(Resources res) {
        return StorageUtils.dpToPx(res, height);
    }
}
