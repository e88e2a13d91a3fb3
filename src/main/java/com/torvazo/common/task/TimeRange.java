/*
 * Date filters with integer codes and localized labels, from today through past years, plus ANY
 * and CUSTOM.
 */
package com.torvazo.common.task;

import android.content.Context;

import com.torvazo.common.Resources2;

public enum TimeRange {
    ANY(1),
    TODAY(2),
    YESTERDAY(3),
    THIS_WEEK(4),
    THIS_MONTH(5),
    THIS_YEAR(6),
    PAST_YEARS(7),
    CUSTOM(8);

    public final int code;

    TimeRange(int code) {
        this.code = code;
    }

    /**
     * Each constant maps to a string resource read through the given Context, so the label follows
     * that context's locale.
     */
    public String getLabel(Context ctx) {
        switch (this) {
            case ANY:
                return ctx.getString(Resources2.String.any);
            case TODAY:
                return ctx.getString(Resources2.String.today);
            case YESTERDAY:
                return ctx.getString(Resources2.String.yesterday);
            case THIS_WEEK:
                return ctx.getString(Resources2.String.this_week);
            case THIS_MONTH:
                return ctx.getString(Resources2.String.this_month);
            case THIS_YEAR:
                return ctx.getString(Resources2.String.this_year);
            case PAST_YEARS:
                return ctx.getString(Resources2.String.past_years);
            case CUSTOM:
                return ctx.getString(Resources2.String.custom);
            default:
                throw new IllegalArgumentException("Unk. search size: " + this);
        }
    }

    /**
     * An unknown code such as 0 or 9 gives null.
     */
    public static TimeRange fromCode(int code) {
        for (TimeRange tr : values()) {
            if (tr.code == code)
                return tr;
        }

        return null;
    }

}
