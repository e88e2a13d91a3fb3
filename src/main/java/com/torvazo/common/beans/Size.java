/*
 * Integer width and height pair with value equality, usable as a map key because equals and
 * hashCode both use exactly these two fields.
 */
package com.torvazo.common.beans;

import android.content.res.Resources;

import com.torvazo.common.task.ThumbSize;

public class Size {

    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Asks ts for each dimension using res, so the result follows whatever the resources give.
     */
    public Size(Resources res, ThumbSize ts) {
        this.width = ts.getWidth(res);
        this.height = ts.getHeight(res);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns a new Size and leaves this one unchanged. Each side is rounded separately: 101x50
     * scaled by 0.5 gives 51x25, because 50.5 rounds up.
     */
    public Size scale(float widthRatio, float heightRatio) {
        return new Size(Math.round(width * widthRatio), Math.round(height * heightRatio));
    }

    public Size scale(float ratio) {
        return scale(ratio, ratio);
    }

    @Override
    public boolean equals(Object o) {
        boolean eq = true;

        if (this != o) {
            if (!(o instanceof Size)) {
                eq = false;
            } else {
                Size that = (Size) o;

                if (this.width != that.width || this.height != that.height) {
                    eq = false;
                }
            }
        }

        return eq;
    }

    @Override
    public int hashCode() {
        // Computes 31 * width + height, so 2x3 hashes to 65.
        int hash = width;

        hash = hash * 31 + height;
        return hash;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
