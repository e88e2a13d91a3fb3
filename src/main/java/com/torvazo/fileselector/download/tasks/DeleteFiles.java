/*
 * Wraps a FileDeleteThread that deletes the given files in the background. It sets up the thread's
 * notification with the delete icons, a local-storage summary and the first file's parent folder
 * as tag. Tapping the notification opens the edit screen for this task through a PendingIntent
 * keyed by the notification id. Call start() to begin.
 */
package com.torvazo.fileselector.download.tasks;

import android.app.PendingIntent;
import android.content.Context;

import com.torvazo.common.AppNotificationBuilder;
import com.torvazo.common.AppPrefs;
import com.torvazo.common.FileDeleteThread;
import com.torvazo.common.FileRef;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.AppSettings;

public class DeleteFiles {
    private static final String TAG = DisplaceFiles.class.getName();
    private final Context context;
    private final String tag;
    private final int notificationId;
    private final FileDeleteThread manager;

    public DeleteFiles(Context context, FileRef[] files) {
        this.context = context;
        manager = new FileDeleteThread(context, files);
        // files[0] must exist and have a parent, so an empty array or a parentless entry fails
        // here, before anything else is set up.
        AppHelper.buildWarningNotification(getTask().getNotifyBuilder(), context.getString(R.string.delete_system_files),null)
                .setSyncAndCancelIcons(R.drawable.ic_notif_delete)
                .setTaskBarIcon(R.drawable.ic_delete)
                .setSummary(context.getString(R.string.local_storage))
                .setTag(files[0].getParentFile().toString());

        tag = getTask().getTaskId();
        notificationId = getNotification().getNotificationId();
        // The notification id doubles as the request code, which keeps the PendingIntents of
        // separate tasks apart.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, AppHelper.createEditIntent(context, tag), 0);
        getNotification().setContentIntent(pendingIntent);
        manager.setShowNotification(AppSettings.getInstance(context).isUseNotifWithTasks());
    }

    public AppPrefs getTask() {
        return manager.getProgressView();
    }

    public AppNotificationBuilder getNotification() {
        return manager.getNotification();
    }

    public void start() {
        manager.start();
    }
}
