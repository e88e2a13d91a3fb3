/*
 * Computes the app's folder paths once: thumbs, temp and bin folders under a hidden folder on
 * primary storage and under the app's private data directory, plus the public Downloads folder.
 * The thumbs and temp getters choose external or internal at each call by whether external storage
 * is mounted. The ensure methods create a folder before returning it.
 */
package com.torvazo.fileselector.operations;

import android.content.Context;
import android.os.Environment;

import com.torvazo.common.FileRef;
import com.torvazo.common.StorageLocations;

public class StorageDirs {

    private static final String TAG = StorageDirs.class.getName();

    private static StorageDirs instance;

    /**
     * rootDir is set by its initializer before the constructor body runs, so the external paths
     * built there can use it.
     */
    private FileRef
            rootDir = new FileRef(StorageLocations.primaryStorage(), ".file-selector"),
            dataDir,
            externalThumbsDir, internalThumbsDir,
            externalTempDir, internalTempDir,
            externalBinDir, internalBinDir,
            downloadsDir;

    private StorageDirs(Context context) {
        // The parent of getFilesDir is the app's own data directory, so the internal folders sit
        // beside the files folder rather than inside it.
        dataDir = FileRef.fromFile(context.getFilesDir().getParentFile());
        externalThumbsDir = new FileRef(rootDir, "thumbs");
        externalTempDir = new FileRef(rootDir, "temp");
        externalBinDir = new FileRef(rootDir, "bin");
        internalThumbsDir = new FileRef(dataDir, "thumbs");
        internalTempDir = new FileRef(dataDir, "temp");
        internalBinDir = new FileRef(dataDir, "bin");
        downloadsDir = FileRef.fromFile(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    }

    public static StorageDirs getInstance(Context context) {
        if (instance == null) instance = new StorageDirs(context);
        return instance;
    }

    public FileRef getExternalThumbsDir() {
        return externalThumbsDir;
    }

    public FileRef getInternalThumbsDir() {
        return internalThumbsDir;
    }

    public FileRef getExternalTempDir() {
        return externalTempDir;
    }

    public FileRef getInternalTempDir() {
        return internalTempDir;
    }

    public FileRef getDownloadsDir() {
        return downloadsDir;
    }

    public FileRef getThumbsDir() {
        // Checked at each call, so the result changes if storage is mounted or removed between
        // calls.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? externalThumbsDir : internalThumbsDir;
    }

    public FileRef getTempDir() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? externalTempDir : internalTempDir;
    }

    /**
     * Returns the folder even when mkdirs reports false, which also happens when it already
     * exists.
     */
    public FileRef ensureTempDir() {
        FileRef tmpDir = getTempDir();
        tmpDir.mkdirs();
        return tmpDir;
    }

    public FileRef ensureDownloadsDir() {
        // Creates the public Downloads folder and any missing parents before returning it.
        downloadsDir.mkdirs();
        return downloadsDir;
    }

}
