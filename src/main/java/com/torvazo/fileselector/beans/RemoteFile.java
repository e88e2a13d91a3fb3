package com.torvazo.fileselector.beans;

/**
 * A file or folder on a cloud drive: its id there and its display path from the drive root.
 */
public class RemoteFile {
    private final String id;
    private final String path;

    public RemoteFile(String id, String path) {
        this.id = id;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
