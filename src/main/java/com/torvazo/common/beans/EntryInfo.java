package com.torvazo.common.beans;

/**
 * One entry of a transfer task as reported to its listener: where it is read from and where it is
 * written to.
 */
public class EntryInfo {
    private final String sourcePath;
    private final String targetPath;

    public EntryInfo(String sourcePath, String targetPath) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getPath() {
        return targetPath;
    }
}
