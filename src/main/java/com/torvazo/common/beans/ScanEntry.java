package com.torvazo.common.beans;

import com.torvazo.common.task.ThumbnailKind;

/**
 * One MediaStore thumbnail row: the id of the media item (album id for audio), the thumbnail's
 * path and its kind (null for album art).
 */
public class ScanEntry {
    private final long id;
    private final String path;
    private final ThumbnailKind kind;

    public ScanEntry(long id, String path, ThumbnailKind kind) {
        this.id = id;
        this.path = path;
        this.kind = kind;
    }

    public long getId() {
        return id;
    }
}
