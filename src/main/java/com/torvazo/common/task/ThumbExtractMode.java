/*
 * Thumbnail extraction modes, from no extraction up to all sizes, plus a mode by thumb type.
 */
package com.torvazo.common.task;

public enum ThumbExtractMode {
    NO_EXTRACT,
    EXTRACT_SMALL,
    EXTRACT_SMALL_AND_MEDIUM,
    EXTRACT_ALL,
    EXTRACT_THUMB_TYPE
}
