package com.torvazo.common.beans;

import com.torvazo.common.FileRef;

/**
 * Immutable media store entry of a file: its size, last change in milliseconds, duration and
 * orientation (-1 when the media type has none), fixed at construction.
 */
public class DownloadTask {
    private final long id;
    private final FileRef source;
    private final long size;
    private final long lastModified;
    private final long duration;

    private final int orientation;

    public DownloadTask(long id, FileRef source, long size, long lastModified, long duration, int orientation) {
        this.id = id;
        this.source = source;
        this.size = size;
        this.lastModified = lastModified;
        this.duration = duration;
        this.orientation = orientation;
    }

    public long getId() {
        return id;
    }

    public FileRef getSource() {
        return source;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getDuration() {
        return duration;
    }
}
