/*
 * Two explorer groups, each with a numeric code and a localized label read from string resources.
 */
package com.torvazo.fileselector.model;

import android.content.Context;

import com.torvazo.fileselector.R;

public enum ExplorerGroup {

    LOCAL(1),
    CLOUD(2);

    public final int code;


    ExplorerGroup(int code) {
        this.code = code;
    }

    /**
     * Every constant has a case, so the default throw is reached only if a constant is added
     * without a label.
     */
    public String getLabel(Context ctx) {
        String s;

        switch (this) {
            case LOCAL:
                s = ctx.getString(R.string.local);
                break;
            case CLOUD:
                s = ctx.getString(R.string.cloud);
                break;
            default:
                throw new IllegalArgumentException("Unk./Invalid explorer group: " + this);
        }

        return s;
    }
}
