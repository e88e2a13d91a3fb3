/*
 * Base for items whose content is read through a stream rather than a local path. Subclasses
 * supply the parent, children, stream, file name and mime type, the FileItem hooks delegate to
 * these, and exists is always true. openFile copies the content into the temp directory with a
 * DownloadTask and opens the copy once the task finishes. When the read-only notice setting is on,
 * it shows that notice first.
 */
package com.torvazo.fileselector.beans;

import android.content.Context;

import com.torvazo.common.AppDialog;
import com.torvazo.common.Dialogs;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.Callbacks;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.download.tasks.DownloadTask;
import com.torvazo.fileselector.operations.AppSettings;
import com.torvazo.fileselector.operations.StorageDirs;

import java.io.InputStream;

public abstract class StreamableItem extends FileItem {

    public abstract StreamableItem getParent();
    public abstract InputStream openStream();
    public abstract StreamableItem[] listChildren(Context context, CancelToken token);
    public abstract String getFileName(Context context);
    public abstract String getMimeType();

    @Override
    public FileItem[] getChildren(Context context, CancelToken token) {
        return listChildren(context, token);
    }

    @Override
    public FileItem getParentItem() {
        return getParent();
    }

    @Override
    public boolean exists(Context context) {
        return true;
    }

    /**
     * The temp directory is ensured on each call, and fileName is joined to it, so the same name
     * always maps to the same temp file.
     */
    protected void openFile(final Context context, String fileName) {

        final FileRef dir = StorageDirs.getInstance(context).ensureTempDir();
        final FileRef file = new FileRef(dir, fileName);
        final AppSettings settings = AppSettings.getInstance(context);

        // With the notice off, the copy starts at once; otherwise it starts only from the dialog
        // callback.
        if(!settings.isShowMsgOpenFileReadMode()) {
            copyToTemp(context, file);
        } else {
            Dialogs.showCheckBoxSimple(AppDialog.create(context, context.getString(R.string.info),
                            context.getString(R.string.open_file_read_only_mode_description)),
                    context.getString(R.string.do_not_show_this_message_anymore), false,
                    new Callbacks.Predicate<Boolean>() {
                        @Override
                        public boolean test(final Boolean value) {
                            // value is the checkbox state. Ticking it turns the notice off and
                            // saves the setting, and the copy runs either way.
                            if(value) {
                                settings.setShowMsgOpenFileReadMode(false);
                                settings.commit2();
                            }
                            copyToTemp(context, file);
                            return true;
                        }
                    }
            );
        }
    }

    private void copyToTemp(final Context context, final FileRef file) {

            // The task reads from this item and writes to file. Its progress cannot be cancelled,
            // it has no listener and it runs silently.
            final DownloadTask task = new DownloadTask(context, file, this);
            task.getTask().getProgressView().setCancelable(false);
            task.updateNotification(getFileName(context), context.getString(R.string.temporary_directory));
            task.getTask().setListener(null, false);
            task.getTask().setSilent(true);

            // open the copied file once the copy finished
            task.getTask().setOnFinished(new Callbacks() {

                @Override
                public void run() {
                    // The copy is opened only when a result exists and reports done; otherwise
                    // nothing is opened.
                    TaskResult result = task.getTask().getResult();
                    if(result != null && result.isDone()) {
                        FileUtils.openFileOrChooser(context, file, 0);
                    }
                }
            });
            // Starting last ensures every setting, including the finish callback, is in place
            // before the task runs.
            task.start();
    }

}
