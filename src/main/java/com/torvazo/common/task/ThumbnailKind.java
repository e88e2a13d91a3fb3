/*
 * Three thumbnail kinds, each with a fixed integer value, plus lookups from a value and from a
 * ThumbSize.
 */
package com.torvazo.common.task;

public enum ThumbnailKind {
    MICRO_KIND,
    MINI_KIND,
    FULL_SCREEN_KIND;

    /**
     * The values do not follow declaration order: MICRO is 3, MINI 1, FULL_SCREEN 2, so ordinal()
     * cannot stand in for this method.
     */
    public int getValue() {
        int value;

        switch(this) {
            case MICRO_KIND: value = 3; break;
            case MINI_KIND: value = 1; break;
            case FULL_SCREEN_KIND: value = 2; break;
            default:
                throw new IllegalArgumentException("Unk. kind: " + this);
        }

        return value;
    }

    /**
     * Linear search over the three kinds; a value with no kind, such as 0, returns null rather
     * than throwing.
     */
    public static ThumbnailKind ofValue(int value) {
        ThumbnailKind result = null;
        for (ThumbnailKind kind : values()) {
            if (kind.getValue() == value) {
                result = kind;
                break;
            }
        }

        return result;
    }

    /**
     * SMALL maps to MICRO_KIND, so ofSize(SMALL).getValue() is 3. A null size throws
     * NullPointerException at the switch.
     */
    public static ThumbnailKind ofSize(ThumbSize size) {
        ThumbnailKind kind;

        switch(size) {
            case SMALL: kind = MICRO_KIND; break;
            case MEDIUM: kind = MINI_KIND; break;
            case BIG: kind = FULL_SCREEN_KIND; break;
            default:
                throw new IllegalArgumentException("Unk. size: " + size);
        }

        return kind;
    }
}
