/*
 * Downloads StreamableItems into a local destination by driving a FileCopier inside a
 * ProgressTask. This object acts as both the copier's item source and the task's listener. Each
 * FileSource call casts its item to StreamableItem and forwards to a helper that reads the answer
 * from the item. The constructor checks its arguments, builds the download notification naming the
 * first item and the destination, and wires up the tap intent; nothing is copied until start().
 * Deleting sources is refused, so only copying is supported.
 */
package com.torvazo.fileselector.download.tasks;

import android.app.PendingIntent;
import android.content.Context;

import com.torvazo.common.FileCopier;
import com.torvazo.common.FileRef;
import com.torvazo.common.ProgressTask;
import com.torvazo.common.beans.DestinationLabel;
import com.torvazo.common.beans.EntryInfo;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.StreamableItem;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.AppSettings;

import java.io.InputStream;

public class DownloadOperation implements FileCopier.FileSource, ProgressTask.Listener {
    private static final String TAG = DownloadOperation.class.getName();
    private final Context context;
    private final String tag;
    private final int notificationId;
    private final FileRef destination;
    private final StreamableItem[] items;
    private final ProgressTask manager;
    /**
     * When false, onProgress leaves the notification's size text alone.
     */
    private boolean showProgress = true;
    private final String itemName;

    /**
     * Forwards to canOverwrite, which always answers false, so no item is ever reported as the
     * same file as its target.
     */
    @Override
    public boolean isSameFile(Object item, FileRef target) { return canOverwrite((StreamableItem) item, target); }

    @Override
    public Object[] listRoots() {  return getItems(); }

    @Override
    public Object[] listChildren(Object item) { return resolve((StreamableItem) item); }

    @Override
    public String getChildName(Object item) { return getItemName((StreamableItem) item); }

    @Override
    public String getDisplayName(Object item) { return getItemPath((StreamableItem) item); }

    /**
     * isComplete just returns the item's own isDirectory value.
     */
    @Override
    public boolean isDirectory(Object item) { return isComplete((StreamableItem) item); }

    @Override
    public long getSize(Object item) { return getItemSize((StreamableItem) item); }

    @Override
    public InputStream openStream(Object item) { return openStream((StreamableItem) item); }

    /**
     * removeItem always throws, so any request to delete a source ends in
     * UnsupportedOperationException.
     */
    @Override
    public void deleteSource(Object item) { removeItem((StreamableItem) item); }

    public DownloadOperation(Context context, FileRef destination, StreamableItem... items) {
        if(destination == null) throw new IllegalArgumentException("No dest file!");
        if((items == null)||(items.length == 0)) throw new IllegalArgumentException("No items to download!");
        this.context = context;
        this.destination = destination;
        this.items = items;
        manager = new ProgressTask(new FileCopier<>(context, destination, this));
        tag = manager.getProgressView().getTaskId();
        notificationId = manager.getNotification().getNotificationId();
        // Only the first item's name is shown as the notification's source, even when several
        // items are downloaded.
        this.itemName = items[0].getFileName(context);
        // Built before the tap intent is attached, using the task's notification data, with the
        // destination's string form as the target.
        showDownloadNotification(context, manager.getNotificationData(), itemName, destination.toString());
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, AppHelper.createEditIntent(context, tag), 0);
        manager.getNotification().setContentIntent(pendingIntent);
        manager.setUseNotification(AppSettings.getInstance(context).isUseNotifWithTasks());
        manager.setListener(this);
    }

    public ProgressTask getManager() {
        return manager;
    }

    public FileCopier getTask() {
        return (FileCopier)manager.getWorker();
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void start() {
        manager.start();
    }

    public StreamableItem[] getItems() { return items; }

    public StreamableItem[] resolve(StreamableItem file) {
        // Children come from the item itself; the second argument is passed as null.
        return file.listChildren(context, null);
    }

    public boolean canOverwrite(StreamableItem source, FileRef target) {
        return false;
    }

    public String getItemName(StreamableItem file) {
        return file.getFullName();
    }

    public String getItemPath(StreamableItem file) {
        return file.getPath();
    }

    public boolean isComplete(StreamableItem file) {
        return file.isDirectory();
    }

    public long getItemSize(StreamableItem file) {
        return file.getSize();
    }

    public InputStream openStream(StreamableItem file) {
        return file.openStream();
    }

    public void removeItem(StreamableItem file) {
        throw new UnsupportedOperationException("Can not remove sources on download!");
    }

    @Override
    public void onStarted() {}

    @Override
    public void onProgress(int count, long transferred) {
        // Skips zero-byte updates and respects setShowProgress(false), so the size text changes
        // only while progress display is on.
        if((transferred > 0) && showProgress)
            AppHelper.setTotalSizeText(manager.getNotificationData(), transferred);
    }

    /**
     * Per-entry, result and finish events are ignored; only onProgress acts.
     */
    @Override
    public void onEntryProgress(int index, EntryInfo entry, long current) {

    }

    @Override
    public void onEntryDone(int index, EntryInfo entry, DestinationLabel destLabel) {

    }

    @Override
    public void onResult(TaskResult result) {

    }

    @Override
    public void onFinished(TaskResult result) {

    }

    /**
     * Static and package-private, and depends only on its arguments. With from a.pdf and to
     * /sdcard/Download, the body is the from label with ': a.pdf', a newline, then the to label
     * with ': /sdcard/Download'. The summary is a.pdf, and the tag repeats the to line.
     */
    static void showDownloadNotification(Context context, NotifyBuilder builder, String from, String to) {
        AppHelper.buildWarningNotification(builder, context.getString(R.string.download),
                context.getString(R.string.from) + ": " + from + "\n" + context.getString(R.string.to) + ": " + to)
        .setSyncIcon(android.R.drawable.stat_sys_download)
        .setCancelIcon(android.R.drawable.stat_sys_download_done)
        .setTaskBarIcon(R.drawable.ic_file_download)
        .setSummary(from)
        .setTag(context.getString(R.string.to) + ": " + to);
    }
}
