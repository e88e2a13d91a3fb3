package com.torvazo.common.beans;

import android.graphics.Bitmap;

import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;

/**
 * Key for a thumbnail request. Equality and hash use only fileId, so keys with the same id but a
 * different type, format, extra or fallbackOnly state are the same key.
 */
public class ThumbnailKey {

    //~ Instance fields ............................................................................

    /**
     * File extra.
     */
    private final Object extra;

    /**
     * File type.
     */
    private final int type;

    /**
     * File id.
     */
    private final String fileId;

    /**
     * File format.
     */
    private final Bitmap.CompressFormat format;

    /**
     * Mutable and outside equals and hashCode, so toggling it never moves the key within a
     * hash-based collection.
     */
    private boolean fallbackOnly;

    //~ Constructors ...............................................................................

    public ThumbnailKey(final int type, final Bitmap.CompressFormat format, final String fileId,
                        final Object extra) {
        this.type = type;
        this.format = format;
        this.fileId = fileId;
        this.extra = extra;
    }

    public ThumbnailKey(final int type, final Bitmap.CompressFormat format, final String fileId) {
        this(type, format, fileId, null);
    }


    //~ Methods ....................................................................................

    /**
     * Getter for {@link #type}.
     *
     * @return type.
     */
    public int getType() {
        return type;
    }

    /**
     * Getter for {@link #fileId}.
     *
     * @return fileId.
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * Getter for {@link #format}.
     *
     * @return format.
     */
    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    /**
     * Getter for {@link #extra}.
     *
     * @return extra.
     */
    public Object getExtra() {
        return extra;
    }

    public boolean isFallbackOnly() {
        return fallbackOnly;
    }

    public void setFallbackOnly(final boolean fallbackOnly) {
        this.fallbackOnly = fallbackOnly;
    }

    /**
     * Only "png" and "apk", in any case, map to PNG. Every other extension, including null, maps
     * to JPEG.
     */
    public static Bitmap.CompressFormat formatForExtension(final String extension) {
        return "png".equalsIgnoreCase(extension) || "apk".equalsIgnoreCase(extension)
            ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }

    public static Bitmap.CompressFormat formatForFile(final FileRef file) {
        return formatForExtension(FileUtils.getFileExtension(file));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ThumbnailKey)) {
            return false;
        }

        final ThumbnailKey that = (ThumbnailKey) o;
        // Needs a non-null fileId on this key. Type, format, extra and fallbackOnly are ignored.
        return this.fileId.equals(that.fileId);

    }

    @Override
    public int hashCode() {
        // Hashes fileId only, matching equals.
        return this.fileId.hashCode();
    }


    /**
     * Format and fallbackOnly are left out of the text.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("type").append('=').append(this.type).append(", ");
        builder.append("fileId").append('=').append('\'').append(this.fileId).append('\'')
            .append(", ");
        builder.append("extra").append('=').append(this.extra);
        builder.append('}');
        return builder.toString();
    }
}
