/*
 * Media categories with integer codes, plus converters from a code, a FileType, a file reference
 * or a file name.
 */
package com.torvazo.common.task;

import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;

public enum MediaType {
    IMAGE(1),
    VIDEO(2),
    AUDIO(3),

    DOC(4);

    public final int code;

    MediaType(int code) {
        this.code = code;
    }

    public static MediaType fromCode(int code) {
        for (MediaType type : values()) {
            if (type.code == code)
                return type;

        }

        return null;
    }

    /**
     * APP, HTTP_IMAGE, GROUP and null all give null; this method never produces DOC.
     */
    public static MediaType fromItemType(FileType type) {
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

    public static MediaType fromFileInfo(FileRef i) {
        return FileUtils.getFileCategory(i);
    }

    /**
     * Wraps the name in a FileRef and passes it to FileUtils.getFileCategory.
     */
    public static MediaType fromFileName(String fileName) {
        return fromFileInfo(new FileRef(fileName));
    }
}
