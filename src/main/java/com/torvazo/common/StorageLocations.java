/*
 * Locates the primary external storage root and any secondary storage roots. On KitKat and later
 * it derives roots from the app-specific external files directories by cutting each path at
 * "/Android/data/", and it drops the primary root and roots that don't exist. On older versions it
 * reads the SECONDARY_STORAGE environment variable instead. getAllStorages and listStorages return
 * the same list: primary first, then the secondaries.
 */
package com.torvazo.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StorageLocations {
    private static final String TAG = StorageLocations.class.getName();

    public static FileRef primaryStorage() {
        return FileUtils.normalizeFile(FileRef.fromFile(Environment.getExternalStorageDirectory()));
    }

    public static FileRef[] getSecondaryStorages(Context context) {
        // A set removes duplicate roots, so the order of secondaries in the returned array is not
        // defined.
        Set<FileRef> items = new HashSet<>();
        FileRef primaryDir;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            primaryDir = primaryStorage();

            final FileRef[] dirs = FileRef.fromFiles(context.getExternalFilesDirs(null));
            if (dirs != null) {
                for (int i = 0; i < dirs.length; i++) {
                    FileRef dir = FileUtils.normalizeFile(dirs[i]);
                    if (dir != null) {
                        String path = dir.getAbsolutePath();
                        // the storage root is the part before the app-specific folder
                        if (path.contains("/Android/data/")) {
                            // E.g. "/storage/sdcard1/Android/data/x/files" becomes
                            // "/storage/sdcard1".
                            dir = new FileRef(path.substring(0, path.indexOf("/Android/data/")));
                            // The primary storage also has an app folder, so its root is skipped
                            // here, as is any root that doesn't exist.
                            if (!primaryDir.equals(dir) && dir.exists()) {
                                items.add(dir);
                            }
                        }
                    }
                }
            }
        } else {
            final String raw = System.getenv("SECONDARY_STORAGE");
            if (!StorageUtils.isNullOrEmpty(raw)) {
                // The variable may hold several roots joined by FileRef.pathSeparator; each is
                // normalized and kept only if it exists.
                for (String path : raw.split(FileRef.pathSeparator)) {
                    FileRef dir = FileUtils.normalizeFile(new FileRef(path));
                    if (dir.exists()) {
                        items.add(dir);
                    }
                }
            }
        }

        return items.toArray(new FileRef[items.size()]);
    }

    public static FileRef[] getAllStorages(Context context) {
        List<FileRef> items = new ArrayList<>();
        items.add(primaryStorage());
        Collections.addAll(items, getSecondaryStorages(context));

        return items.toArray(new FileRef[items.size()]);
    }

    public static FileRef[] listStorages(Context context) {
        List<FileRef> items = new ArrayList<>();
        items.add(primaryStorage());
        Collections.addAll(items, getSecondaryStorages(context));

        return items.toArray(new FileRef[items.size()]);
    }

    public static FileRef getExternalStorage() {
        // Reads the raw environment variable with no normalization or existence check.
        return new FileRef(System.getenv("EXTERNAL_STORAGE"));
    }
}
