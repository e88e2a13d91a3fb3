package com.torvazo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Turns a Uri into the local file it stands for: a file:// Uri gives its path, a content:// Uri
 * of the media store gives the file in its _data column.
 */
public class MediaPathResolver {

    /**
     * Null when the Uri has another scheme or the provider gives no path for it (a failed query
     * counts as none).
     */
    public static FileRef resolveFile(Context context, Uri uri) {
        String path = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = MediaStoreUtil.query(context.getContentResolver(), uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return path != null ? new FileRef(path) : null;
    }
}
