/*
 * Runs as a background thread that brings the platform media store in line with the file system.
 * It first drops store rows whose files are gone, then walks each root, inserts media files the
 * store lacks and asks the media scanner to scan what it found. A static volatile flag, set under
 * the class lock, lets only one instance run at a time and is exposed through isMounting. A dialog
 * and an optional notification share one NotifyBuilder for their texts, while a shared TaskResult
 * carries the paused and done state that the scan loops poll and the finally block reports. Set
 * the chained options before start, because run reads them without locking.
 */
package com.torvazo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.MediaType;

import java.util.ArrayList;
import java.util.List;

public class MediaMounter extends Thread {

    private static final String logTag = MediaMounter.class.getName();

    /**
     * Shared by every instance; true from the moment a run claims it until that run's finally
     * block clears it.
     */
    private static volatile boolean mounting;

    public static boolean isMounting() {
        return mounting;
    }

    private final Context context;
    private final ContentResolver resolver;
    private final EventLog errorReporter;
    private final NotifyBuilder statusNotice;
    private final AppPrefs mountNotifier;
    private final AppNotificationBuilder foregroundNotifier;
    /**
     * Shared with the dialog helper; its paused flag is the cancel signal checked by run,
     * removeStaleEntries and collectFiles, and its done flag picks the closing message.
     */
    private final TaskResult progress = new TaskResult();
    /**
     * Per-storage Android and DCIM/.thumbnails folders that resolveMediaDir refuses to enter;
     * filled at the start of the collect phase, before any root is walked.
     */
    private final List<FileRef> extraPaths = new ArrayList<FileRef>();
    private final FileRef[] roots;
    private boolean showProgress;
    private boolean showNotification;
    private boolean keepNotification = true;

    private long startTime;
    /**
     * Counters for the closing log line and the progress texts; addedCount and removedCount grow
     * as rows are inserted or removed.
     */
    private int totalCount;
    private int foundCount;
    private int addedCount;
    private int removedCount;

    public MediaMounter(Context context, FileRef... roots) {
        super();
        this.context = context;
        this.roots = roots;
        this.resolver = context.getContentResolver();
        this.errorReporter = new EventLog(context);
        // Both progress surfaces get this same builder, so a summary or text set on it shows in
        // the dialog and the notification alike.
        this.statusNotice = new NotifyBuilder(context);
        this.statusNotice.setAllTexts(context.getString(Resources2.String.scan_media));
        this.statusNotice.setAllIcons(Resources2.Drawable2.menu_refresh);
        this.statusNotice.setCancelIcon(Resources2.Drawable2.menu_refresh);
        this.mountNotifier = new AppPrefs(context, false);
        this.mountNotifier.setCancelable(false);
        this.mountNotifier.setNotifyBuilder(statusNotice);
        this.mountNotifier.setTaskResult(progress);
        // The notification id is this thread's id, so each instance posts its own notification.
        this.foregroundNotifier = new AppNotificationBuilder(context, (int) getId());
        this.foregroundNotifier.getBuilder().setOngoing(false);
        this.foregroundNotifier.setNotifyBuilder(statusNotice);
        // Cancelling the dialog only marks progress paused; the running loops see it at their next
        // check and stop early.
        this.mountNotifier.setOnCancelListener(new Callbacks() {
            @Override
            public void run() {
                progress.setPaused(true);
            }
        });
        this.mountNotifier.setOnHideListener(new Callbacks() {
            @Override
            public void run() {
                mountNotifier.hide();
            }
        }, false);
    }

    @Override
    public void run() {
        // Check and set happen under one lock, so two threads starting together cannot both pass;
        // the second throws before the try, so its exit never clears the flag the first one holds.
        synchronized (MediaMounter.class) {
            if (mounting) {
                throw new IllegalStateException("Media already working!");
            }
            mounting = true;
        }
        startTime = System.currentTimeMillis();
        Logger.info(logTag, "Mounting media ..");
        try {
            if (showProgress) {
                statusNotice.setSummary(context.getString(Resources2.String.checking_database));
                mountNotifier.showDialog();
                mountNotifier.setMessage(context.getString(Resources2.String.checking_database));
                mountNotifier.setProgressMax(-1);
            }
            if (showNotification) {
                foregroundNotifier.setTitle(null);
                foregroundNotifier.setText(context.getString(Resources2.String.checking_database));
            }
            if (showProgress) {
                mountNotifier.setRemovedText(context.getString(Resources2.String.removed) + ": " + removedCount);
                mountNotifier.setAddedText(context.getString(Resources2.String.added) + ": " + addedCount);
            }
            // A failure while pruning stale rows is logged and the collect phase still runs.
            try {
                this.removeStaleEntries();
            } catch (RuntimeException e) {
                Logger.error(logTag, "check media failed", e);
            }
            if (showProgress) {
                mountNotifier.setRemovedText(context.getString(Resources2.String.removed) + ": " + removedCount);
            }
            // collect all candidates
            if (roots != null && roots.length > 0) {
                // exclude extra file system directories: Android, DCIM/.thumbnails
                for (FileRef storage : StorageLocations.getAllStorages(context)) {
                    extraPaths.add(new FileRef(storage, "Android"));
                    extraPaths.add(new FileRef(storage, "DCIM/.thumbnails"));
                }
                // Only roots that are themselves media files land in this list; a directory root
                // scans its own files inside collectFiles.
                List<String> uris = new ArrayList<String>();
                for (FileRef f : roots) {
                    // Returning here still runs the finally block, which reports the pause as a
                    // cancel.
                    if (progress.isPaused()) {
                        return;
                    }
                    if (showProgress) {
                        statusNotice.setSummary(context.getString(Resources2.String.checking)
                                + ": " + f.getAbsolutePath());
                        mountNotifier.setMessage(context.getString(Resources2.String.checking)
                                + ": " + f.getAbsolutePath());
                    }
                    if (showNotification) {
                        foregroundNotifier.setText(context.getString(Resources2.String.checking)
                                + ": " + f.getAbsolutePath());
                        foregroundNotifier.update();
                    }
                    this.collectFiles(f, uris);
                }
                MediaStoreUtil.scanFiles(context, uris.toArray(new String[uris.size()]));
            }
            if (showProgress) {
                statusNotice.setTag(context.getString(Resources2.String.added) + ": "
                        + addedCount + ", " + context.getString(Resources2.String.removed) + ": "
                        + removedCount);
            }
            // Done only when not paused, so a cancel that arrives after the last root still counts
            // as cancelled.
            progress.setDone(!progress.isPaused());
        } catch (Exception e) {
            // Any other exception leaves done false, which the finally block turns into the
            // try-again message.
            Logger.error(logTag, "mount media failed", e);
        } finally {
            // One of three outcomes: paused gives the cancel text, not done gives the failure
            // text, done gives no message at all.
            String extra = null;
            if (progress.isPaused()) {
                extra = statusNotice.getCanceledText();
            } else if (!progress.isDone()) {
                extra = context.getString(Resources2.String.operation_failed_try_again_later);
            }
            if (extra != null) {
                progress.setMessage(extra);
                errorReporter.showMessage(extra);
            }
            mountNotifier.finish();
            // The notification is removed on cancel, and on success while keepNotification is set;
            // otherwise it is finished showing the failure text.
            if (showNotification) {
                if (progress.isPaused()) { // paused
                    foregroundNotifier.cancel();
                } else if (progress.isDone() && keepNotification) {
                    foregroundNotifier.cancel();
                } else {
                    foregroundNotifier.finish(true, null, extra);
                }
            }
            progress.setElapsedMillis(System.currentTimeMillis() - startTime);
            Logger.info(logTag, "Media mounted: added=" + addedCount + ", removed=" + removedCount);
            // Cleared last, so isMounting stays true until every report above is finished.
            mounting = false;
        }
    }

    public MediaMounter setShowProgress(boolean showProgress) {
        // Returns this so calls can chain; run reads the value, so it must be set before start.
        this.showProgress = showProgress;
        return this;
    }

    public MediaMounter setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        return this;
    }

    public AppPrefs getMountNotifier() {
        return mountNotifier;
    }

    /**
     * Walks each media type's store rows and drops those whose file no longer exists; rows with no
     * path are deleted by id, and rows whose path FileRef rejects are logged and kept. A pause
     * ends the current cursor loop, and each later type's loop stops at its first check.
     */
    private void removeStaleEntries() {
        for (MediaType mt : MediaType.values()) {
            Cursor cur = MediaStoreUtil.queryByType(resolver, mt,
                    new String[]{"_id", "_data"}, null, null, null);
            if (cur != null) {
                totalCount += cur.getCount();
                try {
                    while (cur.moveToNext() && !progress.isPaused()) {
                        long id = cur.getLong(0);
                        String path = cur.getString(1);
                        if (StorageUtils.isNullOrEmpty(path)) {
                            MediaStoreUtil.deleteById(resolver, MediaType.DOC, id);
                        } else {
                            FileRef f;
                            try {
                                f = new FileRef(path);
                            } catch (RuntimeException e) {
                                Logger.error(logTag, "invalid/unknown path: " + path);
                                continue;
                            }
                            if (!FileUtils.isPresent(f)) {
                                removedCount++;
                                MediaStoreUtil.removeFile(resolver, f);
                            }
                        }
                    }
                } finally {
                    // Closed in finally, so a delete that throws still releases the cursor.
                    cur.close();
                }
            }
        }
    }

    /**
     * Recurses depth first. A directory accepted by resolveMediaDir collects its own media files
     * into a fresh list and hands that list to the scanner after its children are walked. A file
     * accepted by filterMediaFile goes into the caller's list and is inserted when its type has no
     * row for the path. For example /sdcard/Music holding a.mp3 and Live/b.mp3 first scans [b.mp3]
     * from Live, then [a.mp3] from Music.
     */
    private void collectFiles(FileRef source, List<String> result) {
        if (progress.isPaused()) {
            return;
        }
        FileRef medir = resolveMediaDir(source);
        if (medir != null) {
            FileRef[] list = medir.listFiles();
            if (list != null) {
                List<String> uris = new ArrayList<String>();
                for (FileRef f : list) {
                    // A pause mid-directory returns without scanning that directory's partial
                    // list.
                    if (progress.isPaused()) {
                        return;
                    }
                    collectFiles(f, uris);
                }
                MediaStoreUtil.scanFiles(context, uris.toArray(new String[uris.size()]));
            }
        } else {
            FileRef mefile = filterMediaFile(source);
            if (mefile != null) {
                foundCount++;
                MediaType type = FileUtils.getFileCategory(mefile);
                String mediaPath = mefile.getAbsolutePath();
                result.add(mediaPath);
                if (showProgress) {
                    mountNotifier.setMessage(mediaPath);
                }
                // A file whose category is unknown is still scanned but not inserted directly.
                if (type != null && !MediaStoreUtil.hasMediaPath(resolver, type, mediaPath)) {
                    addedCount++;
                    MediaStoreUtil.addMediaFile(resolver, type, mediaPath);
                    if (showProgress) {
                        mountNotifier.setAddedText(context.getString(Resources2.String.added)
                                + ": " + addedCount);
                    }
                }
            }
        }
    }

    /**
     * Yields the normalized directory to descend into, or null for anything isPlainDirectory
     * rejects, any path with a component starting with a dot, such as /sdcard/.cache, and the
     * folders in extraPaths.
     */
    private FileRef resolveMediaDir(FileRef source) {
        if (!FileUtils.isPlainDirectory(source)) {
            return null;
        }
        FileRef result = FileUtils.normalizeFile(source);
        String name = result.getAbsolutePath();
        // exclude dot files and dirs: e.g. /. or /.thumbnails
        if (name.indexOf("/.") >= 0) {
            return null;
        }
        for (FileRef f : extraPaths) {
            // Only the excluded folder itself is compared; its subfolders are never reached
            // because the walk stops at it.
            if (result.equals(f)) {
                return null;
            }
        }
        return result;
    }

    /**
     * Public and static so other code can ask whether one file counts as media; it returns the
     * normalized file, or null for a non-plain file, a path under a dot component, a file in any
     * folder on its path that holds .nomedia, or album art.
     */
    public static FileRef filterMediaFile(FileRef source) {
        if (!FileUtils.isPlainFile(source)) {
            return null;
        }
        FileRef result = FileUtils.normalizeFile(source);
        String name = result.getAbsolutePath();
        // exclude dot files and dirs: e.g. /. or /.thumbnails
        if (name.indexOf("/.") >= 0) {
            return null;
        }
        // check for .nomedia file
        for (int i = 1, j; i >= 0; i = j) {
            j = name.indexOf('/', i);
            if (j > i) {
                j++;
                if (new FileRef(name.substring(0, j) + ".nomedia").exists()) {
                    return null;
                }
            }
        }
        int p = name.lastIndexOf('/');
        // The bound means the file name has at least two characters; for /a/xy, p is 2 and 2 + 2 <
        // 5 holds.
        if (p >= 0 && p + 2 < name.length()) {
            // exclude files whose name starts with "._"
            if (name.regionMatches(p + 1, "._", 0, 2)) {
                return null;
            }
            // exclude album art
            if (name.regionMatches(true, name.length() - 4, ".jpg", 0, 4)) {
                if (name.regionMatches(true, p + 1, "AlbumArt_{", 0, 10)
                        || name.regionMatches(true, p + 1, "AlbumArt.", 0, 9)) {
                    return null;
                }
                // n is the file name's length: 17 matches exactly AlbumArtSmall.jpg (13 + 4) and
                // 10 exactly Folder.jpg (6 + 4), so longer names with those prefixes stay media.
                int n = name.length() - p - 1;
                if (n == 17 && name.regionMatches(true, p + 1, "AlbumArtSmall", 0, 13)) {
                    return null;
                }
                if (n == 10 && name.regionMatches(true, p + 1, "Folder", 0, 6)) {
                    return null;
                }
            }
        }
        return result;
    }

}
