/*
 * Chooser filter modes, each with an integer code that fromCode maps back to a constant, or to
 * null for an unknown code.
 */
package com.torvazo.common.task;

public enum ChooserFilter {

    ONLY_FILES(1),
    ONLY_DIRS(2),
    FILES_AND_DIRS(3),
    AS_EXPLORER(4);

    public int code;

    ChooserFilter(int code) {
        this.code = code;
    }

    public static ChooserFilter fromCode(int code) {
        for (ChooserFilter cm : values()) {
            if (cm.code == code)
                return cm;
        }

        return null;
    }

    /**
     * AS_EXPLORER is the only non-simple mode, and both include checks below return false for it.
     */
    public boolean isSimpleMode() {
        return this != AS_EXPLORER;
    }

    public boolean includesFiles() {
        return this == ONLY_FILES || this == FILES_AND_DIRS;
    }

    public boolean includesDirs() {
        return this == ONLY_DIRS || this == FILES_AND_DIRS;
    }

}
