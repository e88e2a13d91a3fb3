/*
 * Hides or unhides local files by renaming them, one file at a time, in a BackgroundTask for which
 * this object is the item source. nextItem hands out the files in order and returns null once all
 * have been given out. processItem adds or strips leading dots and records each renamed result in
 * the changed list. The constructor sets up the notification, its tap intent and whether the
 * notification is used; start() begins the work.
 */
package com.torvazo.fileselector.download.tasks;

import android.app.PendingIntent;
import android.content.Context;

import com.torvazo.common.BackgroundTask;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.MediaStoreUtil;
import com.torvazo.common.task.MediaType;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class VisibilityToggle implements BackgroundTask.ItemSource {
    private static final String TAG = VisibilityToggle.class.getName();
    private final BackgroundTask task;
    private final Context context;
    private FileRef[] files;
    /**
     * Only grows, so each instance walks its files once.
     */
    private int nextIndex;
    /**
     * Passed to MediaStoreUtil.moveMedia on each rename; stays null unless setMediaType is called.
     */
    private MediaType mediaType;
    private final String tag;
    private final int notificationId;
    private final boolean hide;
    /**
     * Holds the new FileRef of each successful rename, in processing order, including names
     * changed by conflict resolution.
     */
    private final List<FileRef> changed = new ArrayList<>();

    @Override
    public String getItemName(Object item) { return pathOf((FileRef) item); }

    @Override
    public Object nextItem() { return nextFile(); }

    @Override
    public boolean processItem(Object item) { return toggleVisibility((FileRef) item); }

    public VisibilityToggle(Context context, boolean hide, FileRef... files) {
        if(files == null || files.length == 0 )
            throw new IllegalArgumentException("No files to show/hide!");
        this.context = context;
        this.hide = hide;
        this.files = files;
        task = new BackgroundTask<>(context, this);
        AppHelper.buildWarningNotification(task.getNotifyBuilder(),
                context.getString(hide ? R.string.hide : R.string.make_visible),null)
                .setSyncAndCancelIcons(hide ? R.drawable.ic_notif_hide : R.drawable.ic_notif_eye)
                .setTaskBarIcon(hide ? R.drawable.ic_hide : R.drawable.ic_eye)
                .setSummary(context.getString(R.string.local_storage))
                .setTag(files[0].getParentFile().toString());
        tag = task.getProgress().getTaskId();
        notificationId = task.getNotification().getNotificationId();
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, AppHelper.createEditIntent(context, tag), 0);
        task.getNotification().setContentIntent(pendingIntent);
        task.setNotify(AppSettings.getInstance(context).isUseNotifWithTasks());
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public void setProgress(int progress) {}

    public FileRef nextFile() {
        return nextIndex < files.length ? files[nextIndex++] : null;
    }

    public String pathOf(FileRef file) {
        return file.getAbsolutePath();
    }

    public boolean toggleVisibility(FileRef file) {
        return toggleFile(file);
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public BackgroundTask getTask() {
        return task;
    }

    public List<FileRef> getChanged(){
        return changed;
    }

    public void start() {
        task.start();
    }

    private boolean toggleFile(FileRef file) {
        if(file.exists() && file.canWrite()) {
            // A file already in the requested state is skipped and counts as not processed.
            if((hide && file.isHidden()) || (!hide && !file.isHidden())) {
                return false;
            }
            // Hidden files start with dots, visible ones have them stripped
            String newName = hide ? "." + file.getName() : file.getName().replaceAll("^\\.+", "");
            // For example, hiding photo.jpg gives .photo.jpg, and showing ..notes gives notes,
            // because every leading dot is removed.
            FileRef outFile = new FileRef(file.getParentFile(),newName);
            if(FileUtils.isPresent(outFile)) {
                // The task settles a name collision; a null answer means skip, and the file is
                // left unchanged.
                outFile = task.resolveFileConflict(outFile);
                if (outFile == null) return false;
            }
            if (file.renameTo(outFile)) {
                changed.add(outFile);
                // The media store is moved from the old path to the new one only after the rename
                // succeeds.
                MediaStoreUtil.moveMedia(context, file, outFile, mediaType);
                return true;
            }
        }
        // Also reached when the file is missing, is not writable, or the rename fails.
        return false;
    }
}
