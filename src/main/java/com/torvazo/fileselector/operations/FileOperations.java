/*
 * Static helpers that check files before a file operation and tell the user, by toast or dialog,
 * which files were left out. The ensure and check methods each show a toast with the file path and
 * return a boolean, and callers stop when it signals a problem. readFiles, modifyFiles and
 * displaceFiles sort the given files into accepted ones and named lists of rejects, then pass all
 * of them with the caller's consumer to InputDialogs.showConfirmation. showDetails builds labelled
 * rows for one file and shows them in a dialog; for a folder it calls countDirectoryContents,
 * whose two background threads fill in the size and content rows until the shared cancel token is
 * set. shareFiles wraps file URIs in a send intent and shows a chooser.
 */
package com.torvazo.fileselector.operations;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.torvazo.common.ClickListener;
import com.torvazo.common.EventLog;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.MediaStoreUtil;
import com.torvazo.common.AppDialog;
import com.torvazo.common.Dialogs;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.ChoiceItem;
import com.torvazo.common.beans.FileCounter;
import com.torvazo.common.beans.DownloadTask;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.Size;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.NamedList;

import java.util.ArrayList;
import java.util.List;

public class FileOperations {

    private static final String logTag = FileOperations.class.getName();

    /**
     * Returns false after a toast naming the missing path on its own line, so callers can simply
     * return on false.
     */
    public static boolean ensureExists(final Context context, final FileRef target) {
        if (!target.exists()) {
            StorageUtils.showToast(context, context.getString(R.string.file_not_found) + "\n" + target);
            return false;
        }
        return true;
    }

    /**
     * On an invalid name the toast also lists the forbidden characters, taken from
     * FileUtils.getInvalidCharsString.
     */
    public static boolean ensureValidName(final Context context, final String name) {
        if (!FileUtils.isValidFileName(name)) {
            StorageUtils.showToast(context, context.getString(R.string.invalid_file_name_avoids_these_chars) + ":" + "\n\t " + FileUtils.getInvalidCharsString());
            return false;
        }
        return true;
    }

    /**
     * The sense is the reverse of the ensure methods: true means a file with that name is already
     * present and the toast has been shown.
     */
    public static boolean checkNameConflict(final Context context, final FileRef target) {
        if (FileUtils.isPresent(target)) {
            StorageUtils.showToast(context, context.getString(R.string.exists_file_with_same_name) + "\n" + target);
            return true;
        }
        return false;
    }

    public static boolean ensureWritable(final Context context, final FileRef target) {
        if (!target.canWrite()) {
            StorageUtils.showToast(context, context.getString(R.string.not_have_writing_permission) + "\n" + target);
            return false;
        }
        return true;
    }

    public static boolean ensureReadable(final Context context, final FileRef target) {
        if (!target.canRead()) {
            StorageUtils.showToast(context, context.getString(R.string.not_have_reading_permission) + "\n" + target);
            return false;
        }
        return true;
    }

    /**
     * Plain files are always accepted. A folder is rejected if it is the destination itself, or if
     * FileUtils.isAncestorOf(candidate, destination) holds.
     */
    public static boolean isValidTarget(final FileRef destination, final FileRef candidate) {
        // A plain file cannot contain the destination, so only folders need the two checks below.
        if (!candidate.isDirectory()) {
            return true;
        }
        if (candidate.equals(destination)) {
            return false;
        } else if (FileUtils.isAncestorOf(candidate, destination)) {
            return false;
        }
        return true;
    }

    /**
     * Throws on a null or empty array instead of returning, so callers must guard before calling.
     */
    public static void readFiles(final Context context,
                                 final FileRef[] files,
                                 final Callbacks.Consumer<FileRef[]> d) {
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("No files to read!");
        }
        final List<FileRef> filtered = new ArrayList<>();
        final NamedList notFound = new NamedList(context.getString(R.string.file_not_found));
        final NamedList nonReadables = new NamedList(context.getString(R.string.file_not_readable));

        // Each file ends up in exactly one place; existence is checked first, so a missing file is
        // reported only as not found, never also as unreadable.
        for (final FileRef file : files) {
            if (!file.exists()) {
                notFound.addItem(file.toString());
            } else if (!file.canRead()) {
                nonReadables.addItem(file.toString());
            } else {
                filtered.add(file);
            }
        }

        // The accepted array can be empty; every reject list goes along so the confirmation can
        // show why files were left out.
        InputDialogs.showConfirmation(context, d, filtered.toArray(new FileRef[filtered.size()]), notFound, nonReadables);
    }

    /**
     * Same flow as readFiles, but the permission checked for each file is write access rather than
     * read access.
     */
    public static void modifyFiles(final Context context,
                                   final FileRef[] files,
                                   final Callbacks.Consumer<FileRef[]> d) {
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("No files to modify!");
        }
        final List<FileRef> filtered = new ArrayList<>();
        final NamedList notFound = new NamedList(context.getString(R.string.file_not_found));
        final NamedList nonWritables = new NamedList(context.getString(R.string.file_not_writable));

        for (final FileRef file : files) {
            if (!file.exists()) {
                notFound.addItem(file.toString());
            } else if (!file.canWrite()) {
                nonWritables.addItem(file.toString());
            } else {
                filtered.add(file);
            }
        }

        InputDialogs.showConfirmation(context, d, filtered.toArray(new FileRef[filtered.size()]), notFound, nonWritables);
    }

    /**
     * The target folder is checked first; if it is missing or not writable a toast is shown and d
     * is never passed to the confirmation.
     */
    public static void displaceFiles(final Context context,
                                     final FileRef target,
                                     final FileRef[] files,
                                     final boolean writingRequired,
                                     final Callbacks.Consumer<FileRef[]> d) {
        // A null target throws as well, not only an empty file array.
        if (target == null || files == null || files.length == 0) {
            throw new IllegalArgumentException("No files to displace!");
        }
        if (!ensureExists(context, target) || !ensureWritable(context, target)) {
            return;
        }
        final List<FileRef> filtered = new ArrayList<>();
        final NamedList notFound = new NamedList(context.getString(R.string.file_not_found));
        // writingRequired picks both the permission tested for each source file and the heading of
        // its reject list.
        final NamedList permissionDenied =
                new NamedList(context.getString(writingRequired ? R.string.file_not_writable : R.string.file_not_readable));
        final NamedList invalidTargets = new NamedList(context.getString(R.string.contains_destination_folder));

        // Checks run in the order missing, permission, invalid target. For example, with
        // writingRequired false, a readable folder equal to target fails only the third check and
        // lands in invalidTargets.
        for (final FileRef file : files) {
            if (!file.exists()) {
                notFound.addItem(file.toString());
            } else if ((!writingRequired && !file.canRead()) || (writingRequired && !file.canWrite())) {
                permissionDenied.addItem(file.toString());
            } else if (!isValidTarget(target, file)) {
                invalidTargets.addItem(file.toString());
            } else {
                filtered.add(file);
            }
        }

        InputDialogs.showConfirmation(context, d,
                filtered.toArray(new FileRef[filtered.size()]), notFound, permissionDenied, invalidTargets);
    }

    public static void showDetails(final Context context, final FileRef file) {
        final ContentResolver resolver = context.getContentResolver();

        // Both lookups use the absolute path and may return null; each row below that depends on
        // them is added only when a value is present.
        final DownloadTask item = MediaStoreUtil.getItemByPathAuto(resolver, file.getAbsolutePath());
        final Size resolution = MediaStoreUtil.getImageSizeByPathAuto(resolver, file.getAbsolutePath());

        final Drawable copyImage = AppHelper.getImageIconDrawable(context, R.drawable.ic_content_copy);
        final AppDialog dialog = AppDialog.create(context, context.getString(R.string.details), null, R.drawable.dial_details);

        final List<ChoiceItem> items = new ArrayList<ChoiceItem>();
        // Shared with countDirectoryContents; setting it from the dialog's callback stops the
        // refresh loop and is also passed to the folder scan.
        final CancelToken cancelToken = new CancelToken();

        ChoiceItem c = new ChoiceItem(context.getString(R.string.name), file.getName());
        c.setEndIcon(copyImage, new ClickListener() {
            @Override
            public void onClick(View view) {
                StorageUtils.copyToClipboard(context, file.getName());
                StorageUtils.showToast(context, context.getString(R.string.copied_to_clipboard));
            }
        });
        items.add(c);

        c = new ChoiceItem(context.getString(R.string.location), file.getParentFile().getAbsolutePath());
        c.setEndIcon(copyImage, new ClickListener() {
            @Override
            public void onClick(View view) {
                StorageUtils.copyToClipboard(context, file.getParentFile().getAbsolutePath());
                StorageUtils.showToast(context, context.getString(R.string.copied_to_clipboard));
            }
        });
        items.add(c);

        // The type row is added only for regular files; a null or empty MIME type is shown as n/a.
        if (file.isFile()) {
            String mime = FileUtils.getFileMimeType(file);
            String mimeLabel = StorageUtils.isNullOrEmpty(mime) ? "n/a" : mime;
            c = new ChoiceItem(context.getString(R.string.type), mimeLabel);
            items.add(c);
        }

        if (item != null) {
            long duration = item.getDuration();

            // Any negative duration hides the row, while a duration of 0 is still shown.
            if (duration > -1) {
                c = new ChoiceItem(context.getString(R.string.duration),
                        StorageUtils.formatDuration(duration, false));
                items.add(c);
            }
        }

        // Shown only when both sides are positive, e.g. width 1920 and height 1080 give the text
        // 1920x1080.
        if (resolution != null && resolution.getWidth() > 0 && resolution.getHeight() > 0) {
            c = new ChoiceItem(context.getString(R.string.resolution),
                    resolution.getWidth() + "x" + resolution.getHeight());
            items.add(c);
        }

        String modified = FileUtils.formatLastModified(file);
        c = new ChoiceItem(context.getString(R.string.last_modified), modified);
        items.add(c);

        ChoiceItem sizeItem = null;
        ChoiceItem filesItem = null;

        // A folder's size is not known yet, so both rows start as ".." and are later updated in
        // place through these same item objects.
        if (file.isDirectory()) {
            sizeItem = new ChoiceItem(context.getString(R.string.size), "..");
            filesItem = new ChoiceItem(context.getString(R.string.content), "..");

            items.add(sizeItem);
            items.add(filesItem);

            // Called after the rows are in the list so the updates have something to show; it
            // starts threads and returns at once.
            countDirectoryContents(context, file, sizeItem, filesItem, cancelToken);
        } else {
            c = new ChoiceItem(context.getString(R.string.size), FileUtils.formatSize(file.length(), null, StorageUtils.DECIMAL_PLACES));

            items.add(c);
        }

        // Two lines, each marked √ when the permission is present and x when it is not.
        String readable = context.getString(R.string.read) + ": " + (file.canRead() ? "√" : "x") + "\n" +
                context.getString(R.string.write) + ": " + (file.canWrite() ? "√" : "x");

        c = new ChoiceItem(context.getString(R.string.permissions), readable);

        items.add(c);

        // The callback passed here sets cancelToken, which is the only way the counting threads
        // are told to stop.
        Dialogs.showBeanList(dialog, items, true, new Callbacks() {
            @Override
            public void run() {
                cancelToken.setCancelled(true);
            }
        });
    }

    public static void shareFiles(final Context context, final FileRef... files) {
        // A null or empty call is only logged, with no toast and no exception.
        if (files == null || files.length == 0) {
            Logger.debug(logTag, "No files to share!");
            return;
        }
        Intent intent = new Intent();

        // One file is sent with ACTION_SEND and a single EXTRA_STREAM URI; several use
        // ACTION_SEND_MULTIPLE with a URI list under the same extra.
        if (files.length == 1) {
            FileRef file = files[0];
            if (!ensureExists(context, file)) {
                return;
            }
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (FileRef file : files) {
                // One missing file aborts the whole share after its toast, so a partial set is
                // never sent.
                if (!ensureExists(context, file)) {
                    return;
                }
                uris.add(Uri.fromFile(file));
            }
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // A wildcard type is used since the files may be of mixed kinds.
        intent.setType("*/*");
        StorageUtils.showChooser(context, context.getString(R.string.share_via), intent, new String[0]);
    }

    private static void countDirectoryContents(final Context context,
                                               final FileRef file,
                                               final ChoiceItem sizeItem,
                                               final ChoiceItem contentItem,
                                               final CancelToken cancel) {
        // Filled by scanFolder on the scanner thread and read at the same time by the publisher
        // thread.
        final FileCounter counter = new FileCounter();

        // Used as a finished flag rather than a cancellation: the scanner sets it once scanFolder
        // returns.
        final CancelToken done = new CancelToken();

        //using EventLog for synchronizing UI calls
        final EventLog eventLog = new EventLog(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The dialog's cancel token is passed in so the scan itself can see that the
                // dialog is gone.
                FileUtils.scanFolder(counter, file, cancel);
                done.setCancelled(true);
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until the dialog sets cancel; when the scan finishes first, the done check
                // below ends the loop instead.
                while (!cancel.isCancelled()) {
                    try {
                        // The 150 ms pause limits UI updates to a few per second; an interrupt
                        // only shortens one pause.
                        Thread.sleep(150L);
                    } catch (InterruptedException ee) {
                    }
                    publish();
                    // The extra publish after seeing done reads the counter again, so the totals
                    // shown are always taken after the scan finished, even if the earlier publish
                    // in this pass ran before done was set.
                    if (done.isCancelled()) {
                        publish();
                        break;
                    }
                }
            }

            // Text is built on this background thread, and only the setter calls are posted to the
            // UI thread through eventLog.
            private void publish() {
                final String sizeVlue = formatSizeText();
                final String filesValue = formatCountsText();
                eventLog.runOnUiThread(new Callbacks() {
                    @Override
                    public void run() {
                        sizeItem.setSubtitle(sizeVlue);
                        contentItem.setSubtitle(filesValue);
                        // notifyAdapter is called once, on contentItem, after both subtitles have
                        // been set.
                        contentItem.notifyAdapter();
                    }
                });
            }

            private String formatSizeText() {
                return FileUtils.formatSize(counter.getTotalSize(), null, StorageUtils.DECIMAL_PLACES);
            }

            // Three lines giving the counts of files, folders and links.
            private String formatCountsText() {
                return
                        context.getString(R.string.files) + ": " + counter.getFileCount() + "\n" +
                                context.getString(R.string.folders) + ": " + counter.getFolderCount() + "\n" +
                                context.getString(R.string.links) + ": " + counter.getLinkCount();
            }
        }).start();
    }
}
