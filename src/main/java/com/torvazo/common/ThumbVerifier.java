/*
 * Decides whether a cached thumbnail set has gone out of date with its source. File-backed types
 * compare stored metadata and signature bytes with the file on disk. HTTP images re-request the
 * URL and compare response metadata and header bytes. Group types verify each member listed in
 * their signature's extra JSON, recursively through verify. Any other or unreadable type goes to
 * the optional callback; without one it is reported as current.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.ThumbSet;
import com.torvazo.common.task.FileType;
import com.torvazo.common.task.ThrowingConnectionConfigurer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbVerifier {

    private static final String TAG = ThumbVerifier.class.getName();

    private final Context context;

    private ThumbCallback callback;

    public interface ThumbCallback {
        boolean checkThumb(ThumbSet thumbSet);
    }

    public ThumbVerifier(Context context) {
        this.context = context;
    }

    public void setCallback(ThumbCallback callback) {
        this.callback = callback;
    }

    // Returns true when the cached thumb no longer matches its source.
    public boolean verify(ThumbSet thumbSet, CancelToken cancelFlag) {
        FileSignature sign = thumbSet.getInfo();
        FileType ft = null;
        // A missing signature, an unknown type code, or a known type that is neither file-backed,
        // HTTP nor GROUP falls through to the callback.
        if (sign != null && (ft = FileType.fromCode(sign.getType())) != null) {
            if (ft.isFileBacked()) {
                return checkLocalSignature(thumbSet);
            } else if (ft == FileType.HTTP_IMAGE) {
                return isMissingExternal(thumbSet, cancelFlag);
            } else if (ft == FileType.GROUP) {
                return verifyGroup(thumbSet, cancelFlag);
            }
        }

        if (callback != null) {
            return callback.checkThumb(thumbSet);
        } else {
            Logger.warn(TAG, "Unverifiable thumb: " + thumbSet);
            return false;
        }
    }

    private boolean checkLocalSignature(ThumbSet thumbCacheInfo) {
        FileRef ref = new FileRef(thumbCacheInfo.getName());
        // A deleted source file makes the thumb stale.
        if (!ref.exists()) {
            return true;
        }
        FileSignature sign = thumbCacheInfo.getInfo();
        FileSignature signature = new FileSignature(0, null, ref, false, null);
        // Metadata from the current file must match the stored signature, compared with the false
        // flag, before any bytes are read.
        if (!sign.matches(signature, false)) {
            return true;
        }
        byte[] signVal = null;
        if (sign.getSignature() != null) {
            try {
                signVal = FileUtils.readFileBytes(ref);
            } catch (IOException ex) {
                Logger.info(TAG, "failed to get signature: " + thumbCacheInfo.getName(), ex);
            }
        }
        // With no stored signature both sides are null and the thumb counts as current; a failed
        // read leaves signVal null against a stored value, so it counts as stale.
        return !Arrays.equals(signVal, sign.getSignature());
    }

    private boolean isMissingExternal(final ThumbSet thumbSet, final CancelToken cancelFlag) {
        // Used only as a mutable flag the callback can set; being cancelled here means stale.
        final CancelToken missing = new CancelToken();
        // Offline, the check is skipped and the thumb is kept.
        if (NetworkUtils.isConnected(context))
            try {
                ApiClient.requestConnection(thumbSet.getName(), cancelFlag, new ThrowingConnectionConfigurer() {
                    @Override
                    public void configure(HttpURLConnection connection) throws IOException {
                        // A cancelled check leaves the flag unset, so the thumb is kept.
                        if (cancelFlag != null && cancelFlag.isCancelled()) {
                            return;
                        }
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            missing.setCancelled(true);
                        } else {
                            FileSignature sign = thumbSet.getInfo();
                            // Content length or Last-Modified differing from the stored values
                            // marks it stale without reading the body.
                            if (StorageUtils.getContentLength(connection) != sign.getLength()
                                    || connection.getLastModified() != sign.getModified()) {
                                missing.setCancelled(true);
                            } else {
                                byte[] signVal = null;
                                if (sign.getSignature() != null) {
                                    try {
                                        signVal = FileUtils.readHeader(connection.getInputStream(), true);
                                    } catch (IOException ex) {
                                        Logger.info(TAG, "failed to get signature: " + thumbSet.getName(), ex);
                                    }
                                }
                                missing.setCancelled(!Arrays.equals(signVal, sign.getSignature()));
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                // Any failure in the request is logged, and the flag keeps whatever was set before
                // it.
                Logger.warn(TAG, "isMissingExternal error", ex);
            }
        return missing.isCancelled();
    }

    private boolean verifyGroup(ThumbSet thumbSet, CancelToken cancelFlag) {
        FileSignature sign = thumbSet.getInfo();
        String val = sign.getExtra();
        // A group with no member list is never stale.
        if (StorageUtils.isNullOrEmpty(val)) {
            return false;
        }
        try {
            JSONObject obj = new JSONObject(val);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                // Cancellation ends the walk and reports the group as current.
                if (cancelFlag != null && cancelFlag.isCancelled()) {
                    return false;
                }
                String key = keys.next();
                // Each key is a member name and its value a serialized signature for it; the first
                // stale member makes the whole group stale.
                sign = new FileSignature(obj.getString(key));
                final ThumbSet thumbData = new ThumbSet(key, sign);
                if (verify(thumbData, cancelFlag)) {
                    return true;
                }
            }
        } catch (JSONException ex) {
            // A parse error is logged and the group is treated as current.
            Logger.warn(TAG, "parse thumb info extra json error", ex);
        }
        return false;
    }

}
