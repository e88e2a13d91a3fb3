/*
 * Sets up the thumbnail database on the ThumbDatabase base and tells it where thumbnail files are
 * stored, using StorageDirs to choose the external or internal thumbs folder by the current mount
 * state. Creating tables here deletes the thumb.db database and both thumbs folders in the
 * background.
 */
package com.torvazo.fileselector.database;

import android.content.Context;
import android.os.Environment;

import com.torvazo.common.FileRef;
import com.torvazo.common.cache.ThumbDatabase;
import com.torvazo.fileselector.operations.CacheCleaner;
import com.torvazo.fileselector.operations.StorageDirs;

public final class ThumbnailDb extends ThumbDatabase {

    private static final String TAG = ThumbnailDb.class.getName();

    private static ThumbnailDb instance;

    private StorageDirs storageDirs;

    private ThumbnailDb(Context context) {
        super(context, "thumbnail.db", 1);
        // Assigned before openDatabase, because createTables and getThumbStore both read it.
        storageDirs = StorageDirs.getInstance(context);
        // While external storage is mounted, thumbnails go to the external folder, so a leftover
        // internal thumbs folder is removed off the calling thread.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                storageDirs.getInternalThumbsDir().exists()) {
            CacheCleaner.deleteInBackground(storageDirs.getInternalThumbsDir());
        }
        openDatabase();
    }

    public static ThumbnailDb getInstance(Context context) {
        if (instance == null) instance = new ThumbnailDb(context);
        return instance;
    }

    @Override
    protected void createTables() {
        // No thumbnail files from before this database's creation are left in either location; the
        // deletion runs asynchronously.
        context.deleteDatabase("thumb.db");
        CacheCleaner.deleteInBackground(storageDirs.getExternalThumbsDir(),
                storageDirs.getInternalThumbsDir());
    }

    @Override
    protected void migrate(int oldVersion, int newVersion) {
    }

    @Override
    public FileRef getThumbStore() {
        return storageDirs.getThumbsDir();
    }

}
