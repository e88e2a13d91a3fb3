package com.torvazo.common.beans;

import java.io.InputStream;

/**
 * An open stream to copy, with what is known about its source: name and path for a local file, or
 * MIME type and modification time for a streamed item.
 */
public class FileContent {
    private final InputStream inputStream;
    private final long length;
    private String name;
    private String path;
    private String mimeType;
    private long lastModified;

    public FileContent(InputStream inputStream, String name, String path, long length) {
        this.inputStream = inputStream;
        this.name = name;
        this.path = path;
        this.length = length;
    }

    public FileContent(InputStream inputStream, String mimeType, long length, long lastModified) {
        this.inputStream = inputStream;
        this.mimeType = mimeType;
        this.length = length;
        this.lastModified = lastModified;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Zero or less when the length is unknown.
     */
    public long getLength() {
        return length;
    }

    /**
     * Null for a streamed item.
     */
    public String getPath() {
        return path;
    }
}
