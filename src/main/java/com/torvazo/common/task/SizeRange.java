/*
 * File size filters with integer codes. The fixed ranges carry literal labels, while ANY and
 * CUSTOM use localized strings.
 */
package com.torvazo.common.task;

import android.content.Context;

import com.torvazo.common.Resources2;

public enum SizeRange {
    ANY(1, null),
    FROM_0_TO_1_MB(2, "0 - 1 MB"),
    FROM_1_TO_10_MB(3, "1 - 10 MB"),
    FROM_10_TO_100_MB(4, "10 - 100 MB"),
    GREATER_100_MB(5, "> 100 MB"),
    CUSTOM(6, null);

    public final int code;
    /**
     * null for ANY and CUSTOM, whose labels come from string resources instead.
     */
    private final String label;

    SizeRange(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getLabel(Context ctx) {
        switch (this) {
            case ANY:
                return ctx.getString(Resources2.String.any);
            case FROM_0_TO_1_MB:
            case FROM_1_TO_10_MB:
            case FROM_10_TO_100_MB:
            case GREATER_100_MB:
                // The literal label is returned as is, so it is the same in every locale.
                return label;
            case CUSTOM:
                return ctx.getString(Resources2.String.custom);
            default:
                throw new IllegalArgumentException("Unk. search size: " + this);
        }
    }

    /**
     * An unknown code such as 7 gives null.
     */
    public static SizeRange fromCode(int code) {
        for (SizeRange tr : values()) {
            if (tr.code == code)
                return tr;
        }

        return null;
    }

}
