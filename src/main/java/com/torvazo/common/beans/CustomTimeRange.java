package com.torvazo.common.beans;

import android.content.Context;

import com.torvazo.common.task.TimeUnit2;

/**
 * Defaults to 0 to 10 days. Min is never checked against max, and the units may differ.
 */
public class CustomTimeRange {

    //~ Instance fields ............................................................................

    private int minValue;
    private int maxValue = 10;
    private TimeUnit2 minUnit = TimeUnit2.DAYS;
    private TimeUnit2 maxUnit = TimeUnit2.DAYS;

    //~ Methods ....................................................................................

    public TimeUnit2 getMinUnit() {
        return minUnit;
    }

    public void setMinUnit(final TimeUnit2 minUnit) {
        this.minUnit = minUnit;
    }

    public TimeUnit2 getMaxUnit() {
        return maxUnit;
    }

    public void setMaxUnit(final TimeUnit2 maxUnit) {
        this.maxUnit = maxUnit;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(final int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(final int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Value times the unit's duration, in that unit's scale. The min default of 0 always gives 0.
     */
    public long getMinDuration() {
        return (long) this.minValue * this.minUnit.multiplier;
    }

    public long getMaxDuration() {
        return (long) this.maxValue * this.maxUnit.multiplier;
    }

    @Override
    public String toString() {
        // Prints units through their toString, not the localized label. formatString gives the
        // user-facing text.
        return this.minUnit == this.maxUnit
                ? this.minValue + " - " + this.maxValue + " " + this.maxUnit :
                this.minValue + " " + this.minUnit + " - " +
                        this.maxValue + " " + this.maxUnit;
    }

    /**
     * Same layout as toString, but with labels localized through the context.
     */
    public String formatString(final Context context) {
        return this.minUnit == this.maxUnit
                ? this.minValue + " - " + this.maxValue + " " + this.maxUnit.getLabel(context) :
                this.minValue + " " + this.minUnit.getLabel(context) + " - " +
                        this.maxValue + " " + this.maxUnit.getLabel(context);
    }
}
