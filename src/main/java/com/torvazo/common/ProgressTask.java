package com.torvazo.common;

import android.os.Handler;
import android.os.Looper;

import com.torvazo.common.beans.DestinationLabel;
import com.torvazo.common.beans.EntryInfo;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.beans.ValueHolder;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.ConflictAction;
import com.torvazo.common.task.DestResolver;
import com.torvazo.common.task.ResultCode;
import com.torvazo.common.task.TransferCallbacks;

/**
 * Runs a BaseTask worker on this thread and shows its progress in a progress view, which the task
 * panel lists, and, if enabled, in a notification. Progress follows the bytes when the worker
 * reports a total size, otherwise the entries. The listener hears each step after the display.
 */
public class ProgressTask extends Thread implements DestResolver {

    /**
     * onResult receives the worker's final status; onFinished follows once the worker's run has
     * returned.
     */
    public interface Listener {
        void onStarted();

        void onProgress(int count, long totalBytes);

        void onEntryProgress(int index, EntryInfo entry, long size);

        void onEntryDone(int index, EntryInfo entry, DestinationLabel result);

        void onResult(TaskResult result);

        void onFinished(TaskResult result);
    }

    private final BaseTask worker;
    private final NotifyBuilder notificationData;
    private final AppPrefs progressView;
    private final AppNotificationBuilder notification;
    private boolean useNotification;
    private Listener listener;
    private Callbacks onPrepare;
    private int totalEntries;
    private int doneEntries;
    private long totalBytes;
    private long doneBytes;
    private int lastPercent = -1;
    private final ValueHolder<ConflictAction> conflictAction = new ValueHolder<>();

    public ProgressTask(final BaseTask worker) {
        this.worker = worker;

        notificationData = new NotifyBuilder(worker.getContext());

        progressView = new AppPrefs(worker.getContext(), false);
        progressView.setNotifyBuilder(notificationData);
        progressView.setTaskResult(worker.getStatus());
        progressView.setOnCancelListener(new Callbacks() {
            @Override
            public void run() {
                // The worker stops at its next check of the paused flag.
                worker.getStatus().setPaused(true);
            }
        });
        progressView.setOnHideListener(new Callbacks() {
            @Override
            public void run() {
                progressView.hide();
            }
        }, false);

        // The thread id is the notification id, so concurrent tasks get separate notifications.
        notification = new AppNotificationBuilder(worker.getContext(), (int) getId());
        notification.getBuilder().setOngoing(false);
        notification.setNotifyBuilder(notificationData);

        worker.setListener(new TransferCallbacks<EntryInfo, DestinationLabel, TaskResult>() {
            @Override
            public void onStart() {
                progressView.showDialog();
                if (useNotification) {
                    notification.start(null);
                }
                if (listener != null) {
                    listener.onStarted();
                }
            }

            @Override
            public void onProgress(int count, long bytes) {
                totalEntries = count;
                totalBytes = bytes;
                progressView.setProgressMax(count);
                progressView.resetProgress();
                progressView.setCountText(doneEntries + "/" + totalEntries);
                showProgress();
                if (listener != null) {
                    listener.onProgress(count, bytes);
                }
            }

            @Override
            public void onItemProgress(int index, EntryInfo entry, long size) {
                progressView.setMessage(entry.getSourcePath());
                progressView.setCurrent(index + 1);
                if (listener != null) {
                    listener.onEntryProgress(index, entry, size);
                }
            }

            @Override
            public void onBytes(long bytes) {
                // A negative count only marks the start of an item whose bytes are not counted.
                if (bytes > 0) {
                    doneBytes += bytes;
                    showProgress();
                }
            }

            @Override
            public void onItemDone(int index, EntryInfo entry, DestinationLabel result) {
                doneEntries++;
                if (result.getResultCode() == ResultCode.SUCCESS) {
                    progressView.incrementSuccess();
                }
                progressView.setCountText(doneEntries + "/" + totalEntries);
                showProgress();
                if (listener != null) {
                    listener.onEntryDone(index, entry, result);
                }
            }

            @Override
            public void onFailure(TaskResult status) {
                // Called on every outcome; only a failure keeps its notification, with the
                // error message.
                if (useNotification) {
                    if (status.isDone() || status.isPaused()) {
                        notification.cancel();
                    } else {
                        notification.finish(true, null, status.getMessage());
                    }
                }
                progressView.finish();
                if (listener != null) {
                    listener.onResult(status);
                }
            }
        });
    }

    @Override
    public void run() {
        if (onPrepare != null) {
            onPrepare.run();
        }
        worker.allowRetry();
        worker.run();
        if (listener != null) {
            listener.onFinished(worker.getStatus());
        }
    }

    /**
     * Asks, blocking this task's thread, what to do with a target that already exists: the target
     * itself (overwrite), a unique name next to it (keep both) or null (skip). A choice applied to
     * all is kept for the rest of the task.
     */
    @Override
    public FileRef resolve(final FileRef target) {
        final ValueHolder<FileRef> chosen = new ValueHolder<>();
        Dialogs.resolveGenericConflictDefault(progressView.getActivityContext(), new Handler(Looper.getMainLooper()),
                conflictAction, target.getAbsolutePath(), target.isDirectory(), new Callbacks.Supplier<FileRef>() {
                    @Override
                    public FileRef get() {
                        return target;
                    }
                }, new Callbacks.Supplier<FileRef>() {
                    @Override
                    public FileRef get() {
                        return FileUtils.makeUniqueFile(target);
                    }
                }, new Callbacks.Consumer<FileRef>() {
                    @Override
                    public void accept(FileRef file) {
                        chosen.setValue(file);
                    }
                });
        return chosen.getValue();
    }

    public BaseTask getWorker() {
        return worker;
    }

    public AppPrefs getProgressView() {
        return progressView;
    }

    public AppNotificationBuilder getNotification() {
        return notification;
    }

    /**
     * The texts and icons shown by the progress view and the notification.
     */
    public NotifyBuilder getNotificationData() {
        return notificationData;
    }

    /**
     * Read through the run, so set it before start().
     */
    public void setUseNotification(boolean useNotification) {
        this.useNotification = useNotification;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs on this task's thread before the worker starts.
     */
    public void setOnPrepare(Callbacks onPrepare) {
        this.onPrepare = onPrepare;
    }

    private void showProgress() {
        int percent = totalBytes > 0 ? (int) Math.min(100, doneBytes * 100 / totalBytes)
                : (totalEntries > 0 ? doneEntries * 100 / totalEntries : -1);
        if (percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        progressView.setProgress(percent);
        progressView.setPercentText(percent >= 0 ? percent + "%" : "");
        // The notification follows at 0, 100 and every NOTIFY_STEP percent.
        if (useNotification && (percent <= 0 || percent == 100 || percent % StorageUtils.NOTIFY_STEP == 0)) {
            notification.setProgress(percent, percent >= 0 ? percent + "%" : "", doneEntries + "/" + totalEntries);
        }
    }
}
