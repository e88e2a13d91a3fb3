package com.torvazo.common.beans;

/**
 * Totals of a file scan: files, folders and links, and the summed size of the files.
 */
public class FileCounter {
    private int fileCount;
    private int folderCount;
    private int linkCount;
    private long totalSize;

    public void addFiles(int count) {
        fileCount += count;
    }

    public void addDirs(int count) {
        folderCount += count;
    }

    public void addLinks(int count) {
        linkCount += count;
    }

    public void addSize(long size) {
        totalSize += size;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public int getLinkCount() {
        return linkCount;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
