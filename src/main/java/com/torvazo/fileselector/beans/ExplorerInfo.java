/*
 * Describes one explorer entry by a type code, flags, a title and a per-instance extras Bundle.
 * Equality and hashing use the type, flags and title only. Two entries with different extras
 * therefore compare equal and share a hash bucket.
 */
package com.torvazo.fileselector.beans;

import android.content.Context;
import android.os.Bundle;

import com.torvazo.fileselector.model.ExplorerType;

public class ExplorerInfo {
    private int type;
    private int flags;
    private String title;
    private Bundle extras;

    public ExplorerInfo(int type, int flags, String title) {
        this.extras = new Bundle();
        this.type = type;
        this.flags = flags;
        this.title = title;
    }

    public ExplorerInfo(Context context, ExplorerType type) {
        this.extras = new Bundle();
        this.type = type.code;
        this.title = type.getLabel(context);
        // Entries built from an ExplorerType store the type's small icon resource in flags, so
        // flags then carries a resource id.
        this.flags = type.getSmallIconRes();
    }

    public int getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public String getTitle() {
        return title;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals;

        if (this == o) {
            equals = true;
        } else if (!(o instanceof ExplorerInfo)) {
            equals = false;
        } else {
            ExplorerInfo i = (ExplorerInfo) o;
            equals = this.type == i.type
                    && this.flags == i.flags
                    && (this.title != null ? this.title.equals(i.title) : i.title == null);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields equals compares; a null title contributes 0.
        int result = this.type;
        result = 31 * result + this.flags;
        result = 31 * result + (this.title != null ? this.title.hashCode() : 0);
        return result;
    }

}
