/*
 * Holds a size range whose ends are each a value with its own ByteUnit, starting at 0 MB to 1 MB.
 * Each end converts to bytes by multiplying its value by its unit's factor. toString writes the
 * unit once when both ends share it.
 */
package com.torvazo.common.beans;

import com.torvazo.common.task.ByteUnit;

public class CustomSizeRange {

    //~ Instance fields ............................................................................

    private int minValue;
    private int maxValue = 1;
    private ByteUnit minUnit = ByteUnit.MB;
    private ByteUnit maxUnit = ByteUnit.MB;

    //~ Methods ....................................................................................

    public ByteUnit getMinUnit() {
        return minUnit;
    }

    public void setMinUnit(final ByteUnit minUnit) {
        this.minUnit = minUnit;
    }

    public ByteUnit getMaxUnit() {
        return maxUnit;
    }

    public void setMaxUnit(final ByteUnit maxUnit) {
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

    public long getMinBytes() {
        // Widening the value to long first keeps the product in long arithmetic, so a large value
        // times a large factor does not wrap as int arithmetic would.
        return (long) this.minValue * this.minUnit.factor;
    }

    public long getMaxBytes() {
        return (long) this.maxValue * this.maxUnit.factor;
    }

    @Override
    public String toString() {
        // With equal units this gives "min - max label". With different units each end carries its
        // own label, as in "min minLabel - max maxLabel".
        return this.minUnit == this.maxUnit
                ? this.minValue + " - " + this.maxValue + " " + this.maxUnit.label :
                this.minValue + " " + this.minUnit.label + " - " +
                        this.maxValue + " " + this.maxUnit.label;
    }
}
