/*
 * Time units, each with its length in milliseconds and a localized label.
 */
package com.torvazo.common.task;

import android.content.Context;

import com.torvazo.common.Resources2;

public enum TimeUnit2 {
    MILLIS(1),
    /**
     * Each multiplier builds on the one declared before it, which works because enum constants are
     * initialized in declaration order; for example, DAYS is 1000 × 60 × 60 × 24 = 86,400,000.
     */
    SECONDS(MILLIS.multiplier * 1000),
    MINUTES(SECONDS.multiplier * 60),
    HOURS(MINUTES.multiplier * 60),
    DAYS(HOURS.multiplier * 24),
    /**
     * A month is fixed at 30 days and a year at 12 such months, so YEARS is 31,104,000,000. The
     * long field keeps such products from overflowing int.
     */
    MONTHS(DAYS.multiplier * 30),
    YEARS(MONTHS.multiplier * 12);

    public long multiplier;

    TimeUnit2(long multiplier) {
        this.multiplier = multiplier;
    }

    public String getLabel(Context ctx) {
        switch (this) {
            case MILLIS:
                return ctx.getString(Resources2.String.milliseconds);
            case SECONDS:
                return ctx.getString(Resources2.String.seconds);
            case MINUTES:
                return ctx.getString(Resources2.String.minutes);
            case HOURS:
                return ctx.getString(Resources2.String.hours);
            case DAYS:
                return ctx.getString(Resources2.String.days);
            case MONTHS:
                return ctx.getString(Resources2.String.months);
            case YEARS:
                return ctx.getString(Resources2.String.years);
            default:
                throw new IllegalArgumentException("Unk. time measure: " + this);
        }
    }
}
