/*
 * Item kinds with integer codes, including HTTP_IMAGE and GROUP, which have no file behind them.
 * Static helpers convert from a code, from a MediaType, or from a file reference through
 * FileUtils.
 */
package com.torvazo.common.task;

import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;

public enum FileType {
    IMAGE(1),
    VIDEO(2),
    AUDIO(3),

    HTTP_IMAGE(4),
    APP(5),

    GROUP(100);

    public final int code;

    FileType(int code) {
        this.code = code;
    }

    /**
     * HTTP_IMAGE and GROUP are the only kinds that return false.
     */
    public boolean isFileBacked() {
        return this == IMAGE ||
                this == VIDEO ||
                this == AUDIO ||
                this == APP;
    }

    public static FileType fromCode(int code) {
        for (FileType type : values()) {
            if (type.code == code)
                return type;

        }

        return null;
    }

    /**
     * DOC and null both map to null, because only the three media kinds have a matching constant.
     */
    public static FileType fromFileType(MediaType type) {
        if (type != null) {
            switch (type) {
                case VIDEO:
                    return VIDEO;
                case AUDIO:
                    return AUDIO;
                case IMAGE:
                    return IMAGE;
            }
        }

        return null;
    }

    public static FileType fromFileInfo(FileRef i) {
        return FileUtils.getMediaCategory(i);
    }


}
