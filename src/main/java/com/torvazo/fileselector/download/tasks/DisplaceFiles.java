/*
 * Runs a move as a ProgressTask around a FileCopier. This object serves both as the copier's
 * source of items and as the task's progress listener. The FileSource methods take untyped items,
 * cast them to FileRef and forward to the public helpers below. The constructor wires up the task,
 * its notification and its tap intent, and the move begins only with start() or setRemoveList.
 * showNotification fills in the notification's title, icons and destination line.
 */
package com.torvazo.fileselector.download.tasks;

import android.app.PendingIntent;
import android.content.Context;

import com.torvazo.common.FileCopier;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.MediaStoreUtil;
import com.torvazo.common.ProgressTask;
import com.torvazo.common.beans.DestinationLabel;
import com.torvazo.common.beans.EntryInfo;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.AppSettings;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * Moves sources to the destination through FileCopier. After an item is copied, deleteSource
 * deletes the original.
 */
public class DisplaceFiles implements FileCopier.FileSource, ProgressTask.Listener {
    private static final String TAG = DisplaceFiles.class.getName();
    private final Context context;
    private final String tag;
    private final int notificationId;
    private final FileRef destination;
    private final FileRef[] sources;
    private final ProgressTask manager;
    /**
     * Set only through setRemoveList, which rejects null; it stays null when the move is begun
     * with a plain start().
     */
    private List<FileRef> removeList;
    /**
     * Cleared by setShowProgress(false), which stops onProgress from writing the transferred size
     * into the notification.
     */
    private boolean showProgress = true;

    @Override
    public boolean isSameFile(Object item, FileRef target) { return isSameFile((FileRef) item, target); }

    @Override
    public Object[] listRoots() {  return getSources(); }

    @Override
    public Object[] listChildren(Object item) { return listFiles((FileRef) item); }

    @Override
    public String getChildName(Object item) { return getFileName((FileRef) item); }

    @Override
    public String getDisplayName(Object item) { return getFilePath((FileRef) item); }

    @Override
    public boolean isDirectory(Object item) { return isPlainDirectory((FileRef) item); }

    @Override
    public long getSize(Object item) { return getFileSize((FileRef) item); }

    @Override
    public InputStream openStream(Object item) throws FileNotFoundException { return openStream((FileRef) item); }

    @Override
    public void deleteSource(Object item) { deleteFile((FileRef) item); }

    public DisplaceFiles(Context context, FileRef destination, FileRef... sources) {
        // Both checks run before anything is built, so an empty move never reaches the copier.
        if(destination == null) throw new IllegalArgumentException("No dest file!");
        if((sources == null)||(sources.length == 0)) throw new IllegalArgumentException("No files to displace!");
        this.context = context;
        this.destination = destination;
        this.sources = sources;
        manager = new ProgressTask(new FileCopier<>(context, destination, this));
        // A target that exists already is asked about: overwrite, keep both or skip.
        getTask().setDestResolver(manager);
        tag = manager.getProgressView().getTaskId();
        notificationId = manager.getNotification().getNotificationId();
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, AppHelper.createEditIntent(context, tag), 0);
        manager.getNotification().setContentIntent(pendingIntent);
        manager.setUseNotification(AppSettings.getInstance(context).isUseNotifWithTasks());
        manager.setListener(this);
    }

    public void showNotification(String title, int iconTbId, int iconAreaId) {
        // The body line is the localized to label, a colon, and the destination's string form.
        AppHelper.buildWarningNotification(manager.getNotificationData(), title, context.getString(R.string.to) + ": " + destination)
                .setSyncAndCancelIcons(iconAreaId)
                .setTaskBarIcon(iconTbId)
                .setSummary(context.getString(R.string.local_storage));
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
        // Turns on the copier's canonical path check before starting; setRemoveList does the same.
        getTask().setCanonicalCheck(true);
        manager.start();
    }

    /**
     * Stores the list and also starts the move, so it is the way to begin when only some sources
     * should be deleted afterwards.
     */
    public void setRemoveList(List<FileRef> list) {
        if(list == null) throw new IllegalArgumentException("remList null!");
        removeList = list;
        getTask().setCanonicalCheck(true);
        manager.start();
    }

    public FileRef[] getSources() { return sources; }

    public FileRef[] listFiles(FileRef folder) {
        return folder.listFiles();
    }

    public String getFileName(FileRef file) {
        return file.getName();
    }

    public String getFilePath(FileRef file) {
        return file.getPath();
    }

    public boolean isPlainDirectory(FileRef file) {
        return FileUtils.isPlainDirectory(file);
    }

    public long getFileSize(FileRef file) {
        return file.length();
    }

    public boolean isSameFile(FileRef a, FileRef b) {
        // Compares the normalized forms, so two FileRefs count as the same only when
        // FileUtils.normalizeFile maps them to equal values.
        return FileUtils.normalizeFile(a).equals(FileUtils.normalizeFile(b));
    }

    public InputStream openStream(FileRef file) throws FileNotFoundException {
        return file.openInputStream();
    }

    public void deleteFile(FileRef file) {
        // Without a remove list every source is removed after being moved; with one, the listed
        // sources and what lies inside them
        if((removeList == null) || isListed(file)) {
            FileUtils.deleteFile(file);
            // The file's entry is also removed from the media store through the app's content
            // resolver.
            MediaStoreUtil.removeFile(context.getContentResolver(), file);
        }
    }

    private boolean isListed(FileRef file) {
        for(FileRef f = file; f != null; f = f.getParentFile())
            if(removeList.contains(f)) return true;
        return false;
    }

    @Override
    public void onStarted() {}

    @Override
    public void onProgress(int count, long transferred) {
        // Zero-byte updates are skipped, so the size text is set only once something has been
        // transferred.
        if((transferred > 0) && showProgress)
            AppHelper.setTotalSizeText(manager.getNotificationData(), transferred);
    }

    /**
     * The remaining callbacks are left empty; only onProgress acts on the task's events.
     */
    @Override
    public void onEntryProgress(int index, EntryInfo file, long current) {

    }

    @Override
    public void onEntryDone(int index, EntryInfo file, DestinationLabel destLabel) {

    }

    @Override
    public void onResult(TaskResult result) {

    }

    @Override
    public void onFinished(TaskResult result) {

    }

}
