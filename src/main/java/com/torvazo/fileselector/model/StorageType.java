/*
 * Storage backends with numeric codes. fromCode scans the constants and returns null for a code
 * none of them uses, such as 0.
 */
package com.torvazo.fileselector.model;

public enum StorageType {

    FILE_SYSTEM(1),
    GOOGLE_DRIVE(2),
    ONE_DRIVE(3);

    public static StorageType fromCode(int code) {
        for (StorageType s : StorageType.values()) {
            if (s.code == code) {
                return s;
            }
        }

        return null;
    }

    public final int code;


    StorageType(int code) {
        this.code = code;
    }
}
