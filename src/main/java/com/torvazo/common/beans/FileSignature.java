/*
 * Records a file's type code, thumbnail compression format, length, modification time, optional
 * byte signature and optional extra text, and converts them to and from JSON. Values can be passed
 * in directly, read from a FileRef (length, timestamp and optionally the content as signature), or
 * parsed from a string written by toJson. matches and equals compare length, modified time and, in
 * the strict form, the signature bytes. Type, format and extra take no part in equality or the
 * hash.
 */
package com.torvazo.common.beans;

import android.graphics.Bitmap;

import com.torvazo.common.ArrayUtils;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.StorageUtils;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSignature {

    //~ Static fields/initializers .................................................................

    private static final String logTag = FileSignature.class.getName();

    //~ Instance fields ............................................................................

    private int type;
    /**
     * Stored as 1 for PNG and 0 for everything else, including null. getFormat maps it back
     * through intToFormat.
     */
    private int format;
    private long length;
    private long modified;
    /**
     * Stays null when it was not requested, when reading failed, when it is missing from the JSON,
     * or when it decodes to no bytes.
     */
    private byte[] signature;
    private String extra;

    //~ Constructors ...............................................................................

    public FileSignature(final int type, final Bitmap.CompressFormat format,
                         final byte[] signature, final long length, final long modified,
                         final String extra) {
        this.type = type;
        this.format = formatToInt(format);
        this.signature = signature;
        this.length = length;
        this.modified = modified;
        this.extra = extra;
    }

    public FileSignature(final int thumbType, final Bitmap.CompressFormat format,
                         final FileRef file,
                         final boolean computeSignature,
                         final String extra) {
        this.type = thumbType;
        this.extra = extra;
        this.format = formatToInt(format);

        final boolean isFile = file.isFile();
        // A non-file, such as a directory, gets length 0, while its modified time is still read.
        this.length = isFile ? file.length() : 0;
        this.modified = file.lastModified();

        // The signature comes from FileUtils.readFileBytes. An IOException is only logged:
        // signature stays null and construction completes.
        if (computeSignature && isFile) {
            try {
                this.signature = FileUtils.readFileBytes(file);
            } catch (final IOException e) {
                Logger.warn(logTag, "failed to get signature: " + file, e);
            }
        }
    }

    public FileSignature(final String encoded) {
        // A null or empty string, or JSON that fails before a field is read, leaves that field at
        // its default of 0 or null. Format 0 reads back as JPEG.
        parseJson(encoded);
    }

    //~ Methods ....................................................................................

    public int getType() {
        return this.type;
    }

    public Bitmap.CompressFormat getFormat() {
        // Throws IllegalArgumentException when format holds a code other than 0 or 1, which can
        // only come from parsed JSON.
        return intToFormat(this.format);
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this object's
     * equality and hash.
     */
    public byte[] getSignature() {
        return this.signature;
    }

    public long getLength() {
        return this.length;
    }

    public long getModified() {
        return this.modified;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setSignature(final byte[] signature) {
        this.signature = signature;
    }

    public String toJson() {
        // Stays null, and is returned as null, when building the JSON fails.
        String json = null;

        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", this.type);
            jsonObject.put("format", this.format);
            if (this.signature != null) {
                // Arrays.toString writes bytes as text such as "[1, -2]", which decodeSignature
                // parses back.
                jsonObject.put("signature", Arrays.toString(this.signature));
            }
            jsonObject.put("length", this.length);
            jsonObject.put("modified", this.modified);
            if (this.extra != null) {
                jsonObject.put("extra", this.extra);
            }

            // A null signature or extra is left out of the JSON rather than written as a null
            // value.
            json = jsonObject.toString();
        } catch (final JSONException e) {
            Logger.error(logTag, "json build error", e);
        }
        return json;
    }

    public boolean matches(final FileSignature other, final boolean matchSignature) {
        // With matchSignature false, only length and modified time count. With it true,
        // Arrays.equals treats two null signatures as equal and null against [1] as different. For
        // example, two entries with length 10 and modified 5 whose signatures are null and [1]
        // match loosely but not strictly.
        return this.length == other.length && this.modified == other.modified
                && (!matchSignature || Arrays.equals(this.signature, other.signature));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof FileSignature)) {
            return false;
        }

        final FileSignature that = (FileSignature) o;
        return matches(that, true);
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XORing its high and low halves and then combined with
        // factor 31. It uses the same three fields equals compares.
        int result = (int) (this.length ^ (this.length >>> 32));
        result = 31 * result + (int) (this.modified ^ (this.modified >>> 32));
        result = 31 * result + Arrays.hashCode(this.signature);
        return result;
    }

    @Override
    public String toString() {
        // Can return null when toJson fails.
        return toJson();
    }

    private void parseJson(final String encoded) {
        // Leaves every field at its default and logs nothing.
        if (StorageUtils.isNullOrEmpty(encoded)) {
            return;
        }

        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(encoded);
            this.type = jsonObject.getInt("type");
            this.format = jsonObject.getInt("format");

            // A missing signature key throws here and is caught locally, so length and modified
            // are still read.
            try {
                this.signature = decodeSignature(jsonObject.getString("signature"));
            } catch (final JSONException ignore) {
                // signature is optional
            }

            // A missing length or modified jumps to the outer catch and returns without reading
            // extra. Type and format, already read, keep their parsed values.
            this.length = jsonObject.getLong("length");
            this.modified = jsonObject.getLong("modified");

        } catch (final JSONException e) {
            Logger.error(logTag, "json parse error", e);
            return;
        }

        // Reached only after the required fields parsed; a missing key just leaves extra null.
        try {
            this.extra = jsonObject.getString("extra");
        } catch (final JSONException e) {
            // extra is optional
        }
    }

    private int formatToInt(final Bitmap.CompressFormat format) {
        // A null format gives 0, which reads back as JPEG.
        int code = 0;
        if (format != null) {
            switch (format) {
                case PNG:
                    code = 1;
                    break;

                // JPEG and every format other than PNG store 0, so they all come back as JPEG.
                case JPEG:
                    //fallback
                default:
                    code = 0;
                    break;
            }
        }
        return code;
    }

    private Bitmap.CompressFormat intToFormat(final int code) {
        Bitmap.CompressFormat format;

        switch (code) {
            case 0:
                format = Bitmap.CompressFormat.JPEG;
                break;

            case 1:
                format = Bitmap.CompressFormat.PNG;
                break;
            default:
                throw new IllegalArgumentException("Unk. format: " + code);
        }
        return format;
    }

    private byte[] decodeSignature(final String encoded) {
        final byte[] signature = ArrayUtils.parseByteArray(encoded, (byte) 0);
        // An empty parse result counts as no signature. A zero-length array written as "[]"
        // therefore reads back as null.
        return signature == null || signature.length <= 0 ? null : signature;
    }

}
