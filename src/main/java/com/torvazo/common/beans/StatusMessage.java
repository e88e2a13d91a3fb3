package com.torvazo.common.beans;

import com.torvazo.common.task.MediaType;

/**
 * Immutable pair of a media type and a bucket name.
 */
public class StatusMessage {
    private final MediaType mediaType;
    private final String bucketName;

    public StatusMessage(MediaType mediaType, String bucketName) {
        this.mediaType = mediaType;
        this.bucketName = bucketName;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getBucketName() {
        return bucketName;
    }
}
