/*
 * Pairs a decoded Bitmap with the FileSignature it came from, so one return value carries both;
 * both fields stay mutable through setters.
 */
package com.torvazo.common.beans;

import android.graphics.Bitmap;

public class BitmapEntry {
    private Bitmap bitmap;
    private FileSignature info;

    public BitmapEntry(Bitmap bitmap, FileSignature info) {
        this.bitmap = bitmap;
        this.info = info;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public FileSignature getInfo() {
        return info;
    }

    public void setInfo(FileSignature info) {
        this.info = info;
    }
}
