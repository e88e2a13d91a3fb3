package com.torvazo.common.beans;

import com.torvazo.common.FileRef;

/**
 * Immutable description of a download range of a source. Start, end and length are fixed at
 * construction.
 */
public class DownloadTask {
    private final long id;
    private final FileRef source;
    private final long start;
    private final long end;
    private final long length;

    private final int flags;

    public DownloadTask(long id, FileRef source, long start, long end, long length, int flags) {
        this.id = id;
        this.source = source;
        this.start = start;
        this.end = end;
        this.length = length;
        this.flags = flags;
    }

    public long getId() {
        return id;
    }

    public FileRef getSource() {
        return source;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getLength() {
        return length;
    }
}
