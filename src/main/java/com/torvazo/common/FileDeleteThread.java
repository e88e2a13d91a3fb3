/*
 * A background thread that deletes a set of file references recursively and reports progress to a
 * dialog object and, optionally, to a notification. The constructor wires one NotifyBuilder and
 * one TaskResult into both the progress view and the notification. run() first counts every entry
 * with FileUtils.scanFiles, then walks each root through deleteFile, which deletes children before
 * their parent. The TaskResult's paused flag serves as the cancel signal: the cancel listener sets
 * it and every loop checks it. setShowNotification has to be called before the thread starts,
 * because run() reads the flag from its first steps.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.FileCounter;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.Callbacks;

public class FileDeleteThread extends Thread {
    private static final String TAG = FileDeleteThread.class.getName();
    private final Context context;
    private final FileRef[] files;
    private final EventLog logger;
    private final NotifyBuilder notifyBuilder;
    private final AppPrefs progressView;
    private final AppNotificationBuilder notification;
    /**
     * Shared with the progress view: the cancel listener sets its paused flag, and run() records
     * done, the final message and the elapsed time in it.
     */
    private final TaskResult state = new TaskResult<>();
    private boolean showNotification;
    private int totalFiles;
    private int processedFiles;
    private long startTime;
    private int removedFiles;
    /**
     * Starts at -1 so that the first computed percent, even 0, passes the percent > lastPercent
     * check.
     */
    private int lastPercent = -1;
    private boolean notifyOnFinish = true;

    public FileDeleteThread(Context context, FileRef[] files) {
        this.context = context;
        this.files = files;

        logger = new EventLog(context);
        notifyBuilder = new NotifyBuilder(context);
        notifyBuilder.setAllTexts(context.getString(R.string.delete_system_files));
        notifyBuilder.setAllIcons(R.drawable.dial_delete);
        notifyBuilder.setCancelIcon(R.drawable.dial_ok);

        progressView = new AppPrefs(context, false);
        progressView.setCancelable(false);
        progressView.setNotifyBuilder(notifyBuilder);
        progressView.setTaskResult(state);

        notification = new AppNotificationBuilder(context, (int) this.getId());
        notification.getBuilder().setOngoing(false);
        notification.setNotifyBuilder(notifyBuilder);


        // Cancelling only sets the paused flag; the deletion loops see it at their next check, so
        // a deletion already in progress still completes.
        progressView.setOnCancelListener(new Callbacks() {
            @Override
            public void run() {
                state.setPaused(true);
            }
        });

        progressView.setOnHideListener(new Callbacks() {
            @Override
            public void run() {
                progressView.hide();
            }
        }, false);
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        try {
            progressView.showDialog();
            if (showNotification) {
                notification.start(null);
            }

            FileCounter cnt = new FileCounter();
            FileUtils.scanFiles(cnt, files, state.getState());
            // Directories and links are counted too, because deleteFile processes and counts each
            // of them as one entry.
            totalFiles = cnt.getFileCount() + cnt.getFolderCount() + cnt.getLinkCount();

            // A cancel during the scan returns before any deletion, but the finally block still
            // runs and reports the canceled text.
            if (state.isPaused()) {
                return;
            }

            progressView.setProgressMax(totalFiles);
            progressView.resetProgress();
            progressView.setMessage("..");
            progressView.setProgress(-1);
            progressView.setCountText(processedFiles + "/" + totalFiles);
            if (showNotification) {
                notification.setTitle(null);
            }

            for (FileRef file : files) {
                if (state.isPaused()) {
                    break;
                } else {
                    deleteFile(file);
                }
            }
            // Done is true only when the loop ended without a cancel; an exception skips this line
            // and leaves done unset.
            state.setDone(!state.isPaused()); // mark task as finished

        } catch (Exception e) {
            Logger.debug(TAG, "rem file failed", e);
        } finally {
            String message = null;

            // Cancel gives the canceled text; an incomplete run gives a count, e.g. 7 removed of
            // 10 counted yields "… (7/10)"; a full run leaves the message null.
            if (state.isPaused()) {
                message = notifyBuilder.getCanceledText();
            } else {
                if (removedFiles < totalFiles) {
                    message = context.getString(R.string.not_removed_all_files) + " (" + removedFiles + "/" + totalFiles + ")";
                } else {
                    message = null;
                }
            }

            if (message != null) {
                state.setMessage(message);
                logger.showMessage(message);
            }

            progressView.finish();
            // A cancelled run, or a finished run with no message, removes the notification; any
            // other outcome (partial removal, or an exception before done was set) finishes it
            // with the message.
            if (showNotification) {
                if (state.isPaused()) {
                    notification.cancel();
                } else if (state.isDone() && notifyOnFinish && message == null) {
                    notification.cancel();
                } else {
                    notification.finish(true, null, message);
                }
            }

            state.setElapsedMillis(System.currentTimeMillis() - startTime);
        }
    }

    public FileDeleteThread setShowNotification(boolean s) {
        showNotification = s;
        return this;
    }

    public AppPrefs getProgressView() {
        return progressView;
    }

    public AppNotificationBuilder getNotification() {
        return notification;
    }

    /**
     * Recurses into plain directories first so that each directory is already empty when it is
     * deleted; processedFiles counts every attempted entry, removedFiles only the successful ones.
     */
    private void deleteFile(FileRef file) {
        if (state.isPaused()) {
            return;
        }

        if (FileUtils.isPlainDirectory(file)) {
            FileRef[] childs = file.listFiles();
            if (childs != null) {
                for (FileRef child : childs) {
                    if (state.isPaused()) {
                        return;
                    }
                    deleteFile(child);
                }
            }
        }

        progressView.setMessage(file.getAbsolutePath());

        if (FileUtils.deleteFile(file)) {
            progressView.incrementSuccess();
            removedFiles++;
            // The media store entry is removed only after a successful delete, and the removal is
            // posted through logger.runOnUiThread instead of running on this thread.
            logger.runOnUiThread(new Callbacks() {
                @Override
                public void run() {
                    MediaStoreUtil.removeFile(context.getContentResolver(), file);
                }
            });
        }

        processedFiles++;

        // Percent of the counted total, e.g. 3 processed of 8: 3 / 0.08 = 37.5, rounded to 38.
        int percent = (int) Math.round(((double) processedFiles) / (((double) totalFiles) / 100));

        progressView.setCurrent(processedFiles);
        progressView.setProgress(percent);
        progressView.setPercentText(percent + "%");
        progressView.setCountText(processedFiles + "/" + totalFiles);
        // Limits notification updates to rising values that are 0, 100 or a multiple of
        // StorageUtils.NOTIFY_STEP, so most per-file steps update only the dialog.
        if (showNotification && percent > lastPercent && (percent == 0 || percent == 100 || percent % StorageUtils.NOTIFY_STEP == 0)) {
            lastPercent = percent;
            notification.setProgress(percent, percent + "%", processedFiles + "/" + totalFiles);
        }
    }
}
