/*
 * Removes temporary and cached files, either on a fresh thread per request or in one cleanup
 * thread started the first time init runs. That thread clears external cache folders after a
 * version change and empties both temp folders on each start. At most every two days it also runs
 * a ThumbCleaner over the disk cache. The time of the last thumbnail pass is stored in
 * AppSettings.
 */
package com.torvazo.fileselector.operations;

import android.content.Context;

import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.ThumbCleaner;
import com.torvazo.common.ThumbVerifier;
import com.torvazo.common.ThumbnailStore;
import com.torvazo.common.beans.ThumbSet;
import com.torvazo.common.task.BitmapStore;

public class CacheCleaner {

    private static final String TAG = CacheCleaner.class.getName();

    private static CacheCleaner instance;

    private StorageDirs storageDirs;

    private CacheCleaner(Context context) {
        // Must be set before the cleanup thread starts, since that inner thread reads storageDirs
        // from this instance.
        storageDirs = StorageDirs.getInstance(context);
        CleanupThread ct = new CleanupThread(context);
        ct.start();
    }

    public static void init(Context context) {
        if (instance == null) instance = new CacheCleaner(context);
    }

    /**
     * Each call starts its own thread. A null or empty argument starts none.
     */
    public static void deleteInBackground(final FileRef... files) {
        if (files == null || files.length == 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteFiles(files);
            }
        }).start();
    }

    /**
     * Directories are deleted recursively and plain files one by one. Null entries, and paths that
     * are neither a directory nor a file, such as missing ones, are skipped.
     */
    private static void deleteFiles(FileRef... files) {
        if (files == null || files.length == 0) return;
        for (FileRef file : files) {
            if (file == null) continue;
            if (file.isDirectory()) {
                FileUtils.deleteRecursively(file, false);
            } else if (file.isFile()) {
                FileUtils.deleteFile(file);
            }
        }
    }

    private class CleanupThread extends Thread {

        private AppSettings settings;

        private Context context;

        public CleanupThread(Context context) {
            this.context = context;
            settings = AppSettings.getInstance(context);
        }

        @Override
        public void run() {
            if (AppHelper.hasVersionChanged(context)) {
                cleanExternalCaches();
            }
            cleanTempDirs();
            // thumbnails are checked at most every two days
            long lastRun = settings.getLastTclean();
            // A value of -1 means no run was recorded. The first start then only stores the
            // current time, so thumbnail cleaning first happens two or more days later.
            if (lastRun == -1 || StorageUtils.getDaysSince(lastRun) >= 2) {
                if (lastRun != -1) cleanThumbs();
                settings.setLastTclean(System.currentTimeMillis());
                settings.commit2();
            }
        }

        private void cleanExternalCaches() {
            deleteFiles(FileRef.fromFile(context.getExternalFilesDir("../.db")),
                    FileRef.fromFile(context.getExternalFilesDir("../.temp")),
                    FileRef.fromFile(context.getExternalFilesDir(".db")),
                    FileRef.fromFile(context.getExternalFilesDir(".temp")));
        }

        private void cleanTempDirs() {
            FileRef[] dirs = {
                    storageDirs.getExternalTempDir(),
                    storageDirs.getInternalTempDir()
            };
            for (FileRef dir : dirs) {
                if (dir == null) continue;
                deleteFiles(dir.getTarget());
            }
        }

        private void cleanThumbs() {
            BitmapStore bs = AppHelper.createDiskCache(context);
            // When the cache is a ThumbnailStore, its verifier gets a callback returning true for
            // every ThumbSet before the cleaner starts.
            if (bs instanceof ThumbnailStore) {
                ThumbVerifier.ThumbCallback cb = new ThumbVerifier.ThumbCallback() {
                    @Override
                    public boolean checkThumb(ThumbSet thumbSet) {
                        return true;
                    }
                };
                ((ThumbnailStore) bs).getVerifier().setCallback(cb);
            }
            ThumbCleaner tcl = new ThumbCleaner(context, bs, true);
            tcl.start();
        }
    }

}
