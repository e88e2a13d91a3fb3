/*
 * Runs an AbstractTask and turns its events into updates on a progress view (AppPrefs) and,
 * optionally, a notification, then passes each event on to an outside listener. The constructor
 * links both views to one shared NotifyBuilder and to the task's result. execute installs an inner
 * listener and then starts the task. Byte counters in the outer fields are reset for each item and
 * read by formatProgress to estimate the remaining time. On failure, showDialog queues a warning
 * dialog and blocks the task's callback thread on a shared lock until the dialog is built or the
 * progress view closes.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.DialogInterface;

import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.TaskListener;

public class CopyTask {
    /**
     * Monitor that waitForDialog waits on; it is notified by the dialog factory after the dialog
     * is shown, or by the polling thread when the view closes first.
     */
    private final Object lock = new Object();
    private final NotifyBuilder notifyBuilder;
    private final AppPrefs progressView;
    private final AppNotificationBuilder notification;
    private final EventLog logger;
    private final AbstractTask task;
    private boolean showRemainingTime = true;
    /**
     * While true, a successful run cancels the notification instead of finishing it.
     */
    private boolean notifyComplete = true;
    /**
     * Also makes waitForDialog show the pending dialog at once instead of waiting for the progress
     * view to become visible.
     */
    private boolean quiet;
    private boolean showNotification;
    private TaskListener<String, TaskResult> listener;
    /**
     * Not final because the dialog factory replaces it with the progress view's activity context,
     * and later calls keep using that context.
     */
    private Context context;
    private long startTime;
    private long totalBytes;
    /**
     * Bytes done for the current item, summed from onProgress deltas.
     */
    private long doneBytes;
    /**
     * Highest percent shown so far; only a higher value refreshes the view.
     */
    private int lastPercent;
    private Callbacks finishCallback;

    public CopyTask(AbstractTask task) {
        this.task = task;
        context = task.getContext();
        logger = new EventLog(context);

        notifyBuilder = new NotifyBuilder(context);

        progressView = new AppPrefs(context, false);
        progressView.setCancelable(false);
        progressView.setNotifyBuilder(notifyBuilder);
        progressView.setTaskResult(task.getResult());

        // The task id is cast to int, so ids outside the int range are truncated.
        notification = new AppNotificationBuilder(context, (int) task.getId());
        notification.getBuilder().setOngoing(false);
        notification.setNotifyBuilder(notifyBuilder);

        // Cancelling does not stop the task here; it only marks the shared result as paused, and
        // onComplete treats a paused result as cancelled.
        progressView.setOnCancelListener(new Callbacks() {
            @Override
            public void run() {
                task.getResult().setPaused(true);
            }
        });

        progressView.setOnHideListener(new Callbacks() {
            @Override
            public void run() {
                progressView.hide();
            }
        }, false);
    }

    public AbstractTask getTask() {
        return task;
    }

    public AppPrefs getProgressView() {
        return progressView;
    }

    public AppNotificationBuilder getNotification() {
        return notification;
    }

    public NotifyBuilder getNotifyBuilder() {
        return notifyBuilder;
    }

    public TaskResult getResult() {
        return task.getResult();
    }

    /**
     * The listener gets every event after this runner has handled it. The notification is shown
     * only when showNotification is set.
     */
    public void setListener(TaskListener<String, TaskResult> listener, boolean showNotification) {
        this.listener = listener;
        this.showNotification = showNotification;
    }

    /**
     * A quiet runner shows its warning dialog at once, over other apps.
     */
    public void setSilent(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * Runs when the task has completed, in place of a listener.
     */
    public void setOnFinished(Callbacks finishCallback) {
        this.finishCallback = finishCallback;
    }

    /**
     * The inner listener is set before task.start so that no event is missed; setListener,
     * setSilent and setOnFinished should be called before this.
     */
    public void execute() {
        task.setListener(new TaskListener<String, TaskResult>() {

            // Per-run throttle state: the byte counts at the last dialog and notification refresh.
            private long lastDialogBytes;
            private long lastNotifyBytes;
            private String totalText;

            @Override
            public void onStart() {
                progressView.showDialog();
                if (showNotification) {
                    notification.start(null);
                }

                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onItemProgress(String name, long totalSize) {
                // Total size, start time and progress counters reset for each item.
                totalBytes = totalSize;
                doneBytes = 0L;
                lastPercent = 0;
                lastDialogBytes = 0L;
                lastNotifyBytes = 0L;
                // A size of zero or less is shown as "~", and onProgress then takes the
                // indeterminate branch.
                totalText = totalSize > 0 ? FileUtils.formatSize(totalSize, StorageUtils.SIZE_UNITS, StorageUtils.DECIMAL_PLACES) : "~";

                startTime = System.currentTimeMillis();

                progressView.setProgressMax(1);
                progressView.resetProgress();
                progressView.setMessage(name);

                if (showNotification) {
                    notification.setTitle(null);
                    notification.setText(name);
                    notification.update();
                }

                if (listener != null) {
                    listener.onItemProgress(name, totalSize);
                }
            }

            @Override
            public void onProgress(long bytes) {
                doneBytes += bytes;

                String doneBytesText = FileUtils.formatSize(doneBytes, StorageUtils.SIZE_UNITS, StorageUtils.DECIMAL_PLACES);

                // total size unknown or exceeded: show indeterminate progress
                if (doneBytes > totalBytes) {
                    // The first call refreshes at once because lastDialogBytes is 0, later ones
                    // only after DIALOG_UPDATE_INTERVAL more bytes. With an unknown size every
                    // positive count lands here.
                    if (lastDialogBytes == 0L || (doneBytes - lastDialogBytes) >= StorageUtils.DIALOG_UPDATE_INTERVAL) {
                        lastDialogBytes = doneBytes;

                        progressView.setProgress(-1);
                        progressView.setPercentText("");
                        progressView.setCountText(doneBytesText + "/~");
                    }

                    if (showNotification && (lastNotifyBytes == 0L || (doneBytes - lastNotifyBytes) >= StorageUtils.NOTIFY_UPDATE_INTERVAL)) {
                        lastNotifyBytes = doneBytes;

                        notification.setProgress(-1, "", doneBytesText + "/~");
                    }
                } else {
                    // doneBytes * 100 / totalBytes, rounded; for example 512 of 2048 bytes gives
                    // 25. With both at 0 the division gives NaN, Math.round returns 0, and no
                    // refresh follows.
                    int percent = (int) Math.round(((double) doneBytes) / (((double) totalBytes) / 100));

                    // Because only a rising percent refreshes the view, each item gets at most 100
                    // view updates.
                    if (percent > lastPercent) {
                        lastPercent = percent;

                        progressView.setProgress(percent);
                        progressView.setPercentText(formatProgress(percent));
                        progressView.setCountText(doneBytesText + "/" + totalText);

                        // Reaching 100 always refreshes the notification; below that,
                        // NOTIFY_UPDATE_INTERVAL bytes must have passed since the last refresh.
                        if (showNotification && (percent == 0 || percent == 100 || (doneBytes - lastNotifyBytes) >= StorageUtils.NOTIFY_UPDATE_INTERVAL)) {
                            lastNotifyBytes = doneBytes;

                            notification.setProgress(percent, percent + "%", doneBytesText + "/" + totalText);
                        }
                    }
                }

                if (listener != null) {
                    listener.onProgress(bytes);
                }
            }

            @Override
            public void onComplete(TaskResult res) {
                // Three outcomes: done, paused (reported with the cancelled text), or failed,
                // where the result's message is shown in a warning dialog.
                if (res.isDone()) {
                    progressView.incrementSuccess();
                    if (showNotification) {
                        if (notifyComplete) {
                            notification.cancel();
                        } else {
                            notification.finish(true, null, null);
                        }
                    }
                } else if (res.isPaused()) {
                    if (showNotification) {
                        notification.cancel();
                    }

                    logger.showMessage(notifyBuilder.getCanceledText());
                } else {
                    String err = res.getMessage();

                    if (showNotification) {
                        notification.finish(false, null, err);
                    }

                    // This blocks until the dialog is built or the view closes. It runs before the
                    // progress view is finished below, so the view is still open when showDialog
                    // checks it.
                    showDialog(context.getString(R.string.warning), err);
                }

                progressView.finish();

                // The listener takes precedence; finishCallback runs only when no listener is set.
                if (listener != null) {
                    listener.onComplete(res);
                } else if (finishCallback != null) {
                    finishCallback.run();
                }
            }
        });

        task.start();
    }

    private String formatProgress(int percent) {
        String result = percent + "%";

        // When the total is known, the percent text is replaced by a remaining-time text; before
        // any bytes arrive it shows "..".
        if (showRemainingTime && totalBytes > 0) {
            String timeText = "..";

            if (doneBytes > 0) {
                long elapsed = System.currentTimeMillis() - startTime;
                // Total time is projected as elapsed * total / done. For example, 25 of 100 bytes
                // after 10 s projects 40 s, so 30 s remain.
                long remaining = Math.round(totalBytes / ((double) doneBytes) * elapsed) - elapsed;

                timeText = StorageUtils.formatDuration(remaining, false);
            }

            result = context.getString(R.string.remaining_time) + ": " + timeText;
        }

        return result;
    }

    private void showDialog(final String title, final String message) {
        // If the view is already closed, no dialog is queued and the thread does not wait.
        if (!progressView.isClosed()) {
            final long pause = System.currentTimeMillis();

            progressView.setPendingDialog(message, new AppDialog.Factory() {
                @Override
                public AppDialog create(DialogInterface idialog) {
                    // The dialog and the logger both switch to the view's activity context, which
                    // stays in the outer field for later messages.
                    context = progressView.getActivityContext();
                    logger.setContext(context);

                    AppDialog dialog = AppDialog.create(context, title, message, notifyBuilder.getDialogIconDrawable());

                    Dialogs.applyWindowSettings(dialog, title, message, quiet, progressView, notifyBuilder);
                    Dialogs.showPlain(dialog);

                    // Wakes the thread blocked in waitForDialog once the dialog has been shown.
                    synchronized (lock) {
                        lock.notify();
                    }

                    return dialog;
                }
            });

            waitForDialog();

            // time spent in the dialog does not count for the remaining time estimate
            startTime += System.currentTimeMillis() - pause;
        }
    }

    /**
     * Holds the lock while queuing or polling and then releases it in wait, so a factory running
     * on another thread can take the lock only after this thread is waiting.
     */
    private void waitForDialog() {
        synchronized (lock) {
            if (quiet || progressView.isShowing()) {
                progressView.showPendingDialog();
            } else {
                // Polls every 500 ms until the view is showing or closed, so the dialog is shown
                // only over a visible view.
                final Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) { // waiting for dialog
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException tx) {
                            }

                            if (progressView.isClosed() || progressView.isShowing()) {
                                break;
                            }
                        }

                        if (!progressView.isClosed()) {
                            progressView.showPendingDialog();
                        } else {
                            // If the view closed before showing, nothing will build the dialog, so
                            // this notify keeps the waiting thread from blocking forever.
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    }
                });

                t.start();
            }

            try {
                lock.wait();
            } catch (InterruptedException tx) {
            }
        }
    }
}
