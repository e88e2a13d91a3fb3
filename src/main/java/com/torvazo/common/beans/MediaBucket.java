package com.torvazo.common.beans;

import com.torvazo.common.FileRef;

/**
 * One MediaStore group (folder, album or MIME type): the id of its first row, its name, how many
 * rows it holds and its first file (null when that path was rejected).
 */
public class MediaBucket {
    private final long id;
    private final String name;
    private final int count;
    private final FileRef file;

    public MediaBucket(long id, String name, int count, FileRef file) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.file = file;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public FileRef getFile() {
        return file;
    }
}
