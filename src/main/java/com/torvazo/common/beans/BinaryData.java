package com.torvazo.common.beans;

/**
 * In-memory file content for a multipart request param: the file name sent with it and its bytes.
 */
public class BinaryData {
    private final String name;
    private final byte[] data;

    public BinaryData(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
