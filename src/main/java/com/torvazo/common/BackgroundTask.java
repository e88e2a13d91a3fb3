/*
 * Runs a batch job on its own thread. It pulls items from an ItemSource one at a time, passes each
 * back to the source for processing, and mirrors progress in a progress display (AppPrefs) and,
 * when enabled, in a notification. The cancel listener sets the paused flag on the shared
 * TaskResult, and the loop checks that flag before each item. resolveFileConflict can block the
 * calling thread on a shared lock until a dialog is answered, and it remembers "apply to all"
 * answers in three flags. On exit the finally block closes the display, settles the notification
 * and reports the saved count back to the source.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.DialogInterface;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.StatusHolder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.Callbacks;

public class BackgroundTask<T> extends Thread {

    private final static String LOG_TAG = BackgroundTask.class.getName();

    private final ItemSource<T> source;
    private Context context;
    private final EventLog storage;
    private final NotifyBuilder notifyBuilder;
    private final AppPrefs progress;
    private final AppNotificationBuilder notification;
    private AppDialog progressDialog;
    private long startTime;
    private boolean notifyEnabled;
    /**
     * When true, a run that ends done has its notification cancelled rather than finished with a
     * message; no method here changes it.
     */
    private boolean notifyOnFail = true;
    private boolean dialogDisabled;
    /**
     * Monitor shared by waitForDialog, the blocking dialog helper and the watcher thread; the
     * worker waits on it until one of them calls notifyAll.
     */
    private final Object lock = new Object();
    private final TaskResult status = new TaskResult();
    /**
     * Starts at -1 so the first computed percent, which is at least 0, always passes the percent >
     * lastPercent check.
     */
    private int lastPercent = -1;
    private int totalItems;
    private int processedItems;
    private int savedItems;
    /**
     * Sticky answers from the conflict dialog's "apply to all" box; resolveFileConflict checks
     * them in the order overwrite, keep both, skip.
     */
    private boolean overwriteAll;
    private boolean keepBothAll;
    private boolean skipAll;

    public BackgroundTask(Context context, ItemSource<T> source) {
        this.context = context;

        this.source = source;
        this.storage = new EventLog(context);

        this.notifyBuilder = new NotifyBuilder(context);

        this.progress = new AppPrefs(context, false);
        progress.setAutoClose(false);
        progress.setNotifyBuilder(notifyBuilder);
        progress.setTaskResult(status);
        // Cancelling dismisses any open conflict dialog and marks the task paused; the loop stops
        // before the next item, and the waitForDialog watcher stops too.
        progress.setOnCancelListener(new Callbacks() {

            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                status.setPaused(true);
            }

        });
        // Hiding only hides the display; the task keeps running and a pending dialog waits until
        // the display shows again.
        progress.setOnHideListener(new Callbacks() {

            @Override
            public void run() {
                progress.hide();
            }

        }, false);

        // Uses this thread's id, narrowed to int, as the notification id.
        this.notification = new AppNotificationBuilder(context, (int) getId());
        notification.getBuilder().setOngoing(false);
        notification.setNotifyBuilder(notifyBuilder);
    }

    @Override
    public void run() {
        // Taken before the display opens; showConflictDialog later moves it forward by the time
        // spent in dialogs, so elapsed time leaves out user waits.
        startTime = System.currentTimeMillis();
        try {
            progress.showDialog();

            if (notifyEnabled) {
                notification.start(null);
            }

            totalItems = source.getCount();
            // A cancel during a slow getCount ends the run here, and the finally block still
            // closes the display and reports zero saved items.
            if (status.isPaused()) {
                return;
            }

            //prepare progress display
            progress.setProgressMax(totalItems);
            progress.resetProgress();
            progress.setMessage("..");
            progress.setProgress(-1);
            progress.setCountText(processedItems + "/" + totalItems);

            if (notifyEnabled) {
                notification.start(null);
            }

            try {
                // Ends when nextItem returns null or the task is paused; a paused stop happens
                // only between items, never during processItem.
                while (true) {
                    T item = source.nextItem();
                    if (item == null || status.isPaused()) {
                        break;
                    }

                    processedItems++;
                    progress.setCurrent(processedItems);

                    //update progress message
                    progress.setMessage(source.getItemName(item));

                    //process item
                    if (source.processItem(item)) {
                        progress.incrementSuccess();
                        savedItems++;
                    }

                    //update status
                    if (totalItems > 0) {
                        // Percent of items processed, rounded: with 3 of 7 done, 7 / 100.0 = 0.07
                        // and 3 / 0.07 ≈ 42.86, which gives 43. The totalItems > 0 guard avoids
                        // dividing by zero.
                        int percent = (int) Math.round(processedItems / (totalItems / 100.0));
                        progress.setProgress(percent);
                        progress.setPercentText(percent + "%");
                        progress.setCountText(processedItems + "/" + totalItems);

                        // Throttles notification updates to 0, 100 and multiples of NOTIFY_STEP.
                        // lastPercent stops repeats when several items round to the same percent.
                        if (notifyEnabled && percent > lastPercent
                                && (percent == 0 || percent == 100 || percent % StorageUtils.NOTIFY_STEP == 0)) {
                            notification.setProgress(percent, percent + "%", processedItems + "/" + totalItems);
                        }

                        lastPercent = percent;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // A source may throw IndexOutOfBoundsException to stop the loop early; it is only
                // logged, and the run still counts as done unless paused.
                Logger.debug(LOG_TAG, "Custom task break: " + e.getMessage());
            }

            // Done only when the loop ended without a cancel; any other exception skips this line
            // and leaves done unset.
            status.setDone(!status.isPaused());
        } finally {
            progress.finish();

            if (notifyEnabled) {
                // Paused runs, and completed runs while notifyOnFail is true, drop the
                // notification; in the other cases it is finished with the status message.
                if (status.isPaused()) {
                    notification.cancel();
                } else if (status.isDone() && notifyOnFail) {
                    notification.cancel();
                } else {
                    notification.finish(true, null, status.getMessage());
                }
            }

            // Reports only the items for which processItem returned true.
            source.setProgress(savedItems);
            status.setElapsedMillis(System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Must be set before start(), because run reads the flag at several points; returns this for
     * chaining.
     */
    public BackgroundTask setNotify(boolean notify) {
        notifyEnabled = notify;
        return this;
    }

    // Access to delegate variables

    public NotifyBuilder getNotifyBuilder() {
        return notifyBuilder;
    }

    public AppPrefs getProgress() {
        return progress;
    }

    public AppNotificationBuilder getNotification() {
        return notification;
    }

    /**
     * Returns f to overwrite, a new unique file to keep both, or null to skip; it asks the user
     * only when no "apply to all" choice has been stored yet.
     */
    public FileRef resolveFileConflict(FileRef f) {
        FileRef output = f;
        if (overwriteAll) {
            return f;
        }

        if (keepBothAll) {
            return FileUtils.makeUniqueFile(f);
        }

        if (skipAll) {
            return null;
        }

        String title = context.getString(R.string.warning);
        String message = context.getString(R.string.already_exists_file) + ":\n" + f;
        String applyMsg = context.getString(R.string.apply_to_all);
        String btn1 = context.getString(R.string.overwrite);
        String btn2 = context.getString(R.string.keep_both);
        String btn3 = context.getString(R.string.skip);

        //show conflict notification
        if (notifyEnabled) {
            notification.prepareAlert();
            notification.setTitle(title);
            notification.setText(message);
            notification.update();
        }

        // Blocks until the user answers, or until the display closes or the task is paused.
        StatusHolder status = showConflictDialog(title, message, applyMsg, btn1, btn2, btn3);

        if (notifyEnabled) {
            // Starts the notification again after it was switched to the alert above.
            notification.start(null);
        }
        // isChecked carries the "apply to all" checkbox. NONE skips this file without remembering a
        // choice.
        switch (status.getStatus()) {
            case POSITIVE:
                overwriteAll = status.isChecked();
                break;
            case NEUTRAL:
                output = FileUtils.makeUniqueFile(f);
                keepBothAll = status.isChecked();
                break;
            case NEGATIVE:
                output = null;
                skipAll = status.isChecked();
                break;
            case NONE:
                return null;
        }
        return output;
    }

    /**
     * Shows the question only while the progress display is not closed; otherwise it returns the
     * new holder at once without asking.
     */
    public StatusHolder showConflictDialog(final String title, final String message, final String chkMessage,
                                           final String btn1, final String btn2, final String btn3) {
        long start = System.currentTimeMillis();
        final StatusHolder holder = new StatusHolder();
        //show dialog message unless closed
        if (!progress.isClosed()) {
            // The factory builds the dialog lazily, so it is created on whatever activity
            // currently hosts the display, even after the activity has changed.
            progress.setPendingDialog(message, new AppDialog.Factory() {

                @Override
                public AppDialog create(DialogInterface oldDialog) {
                    // Switches this task and its EventLog to the activity's context, so later
                    // string lookups and dialogs use it.
                    context = progress.getActivityContext();
                    storage.setContext(context);

                    progressDialog = AppDialog.create(context, title, message, notifyBuilder.getDialogIconDrawable());
                    progressDialog.setCancelable(false);
                    Dialogs.applyWindowSettings(progressDialog, title, message, dialogDisabled, progress, notifyBuilder);
                    Dialogs.showBlockingDialog(lock, holder, progressDialog, chkMessage, false, btn1, btn2, btn3);

                    return progressDialog;
                }

            });

            //wait for the dialog
            waitForDialog();
            // Cleared so a later cancel has no dismissed dialog to cancel.
            progressDialog = null;
            // Shifts the start forward by the wait; for example, a 5 s dialog makes the reported
            // elapsed time 5 s shorter.
            startTime += System.currentTimeMillis() - start;
        }
        return holder;
    }

    /**
     * If dialogs are disabled or the display is visible, the pending dialog is shown right away.
     * Otherwise a watcher thread polls every 500 ms until the display shows, closes or the task is
     * paused. It then either shows the dialog or releases the waiter. All of this runs under the
     * lock, and wait() releases it, so the watcher's notifyAll cannot come before the wait begins.
     */
    private void waitForDialog() {
        synchronized (lock) {
            if (dialogDisabled || progress.isShowing()) {
                progress.showPendingDialog();
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // ignore on purpose
                            }
                            if (progress.isClosed() || progress.isShowing() || status.isPaused()) {
                                break;
                            }
                        }
                        if (!progress.isClosed() && !status.isPaused()) {
                            progress.showPendingDialog();
                        } else {
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }

                }).start();
            }

            try {
                lock.wait();
            } catch (InterruptedException e) {
                // ignore on purpose
            }
        }
    }

    /**
     * Callback contract for run: getCount is called once, then nextItem until it returns null.
     * processItem returns true when the item was saved, and setProgress receives the saved count
     * at the end.
     */
    public interface ItemSource<T> {

        int getCount();

        T nextItem();

        String getItemName(T item);

        boolean processItem(T item);

        void setProgress(int progress);

    }

}
