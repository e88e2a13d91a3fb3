/*
 * Holds the stored names of one file's small, medium and big thumbnails, together with the
 * FileSignature they belong to. getBySize and setBySize map a ThumbSize to the matching field.
 * toString prints "not found" for any size still null.
 */
package com.torvazo.common.beans;

import com.torvazo.common.task.ThumbSize;

public class ThumbSet {

    //~ Instance fields ............................................................................

    private final String name;
    /**
     * Fixed at construction and may be null if the caller passes null.
     */
    private final FileSignature info;
    private String small;
    private String medium;
    private String big;

    //~ Constructors ...............................................................................

    public ThumbSet(final String name, final FileSignature info) {
        this.name = name;
        this.info = info;
    }

    //~ Methods ....................................................................................

    public String getName() {
        return name;
    }

    public FileSignature getInfo() {
        return info;
    }

    public String getSmall() {
        return small;
    }

    public void setSmall(final String small) {
        this.small = small;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(final String medium) {
        this.medium = medium;
    }

    public String getBig() {
        return big;
    }

    public void setBig(final String big) {
        this.big = big;
    }

    public String getBySize(final ThumbSize size) {
        final String thumbName;
        // Any ThumbSize other than SMALL, MEDIUM or BIG throws IllegalArgumentException. A null
        // size throws NullPointerException from the switch itself.
        switch (size) {
            case SMALL:
                thumbName = getSmall();
                break;

            case MEDIUM:
                thumbName = getMedium();
                break;

            case BIG:
                thumbName = getBig();
                break;

            default:
                throw new IllegalArgumentException("Invalid size thumbType: " + size);
        }
        // Null when that size has not been set.
        return thumbName;
    }

    /**
     * Passing null clears the name for that size.
     */
    public void setBySize(final ThumbSize size, final String thumbName) {
        switch (size) {
            case SMALL:
                setSmall(thumbName);
                break;

            case MEDIUM:
                setMedium(thumbName);
                break;

            case BIG:
                setBig(thumbName);
                break;

            default:
                throw new IllegalArgumentException("Invalid size thumbType: " + size);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.name).append(":\n");
        // Appends the signature through its toString, which is its JSON form; a null info prints
        // as "null".
        sb.append("Info   : ").append(this.info).append("\n");
        sb.append("Small  : ").append(this.small != null ? this.small : "not found").append("\n");
        sb.append("Medium : ").append(this.medium != null ? this.medium : "not found").append("\n");
        sb.append("Big    : ").append(this.big != null ? this.big : "not found").append("\n");
        return sb.toString();
    }
}
