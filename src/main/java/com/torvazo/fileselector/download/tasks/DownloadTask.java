package com.torvazo.fileselector.download.tasks;

import android.app.PendingIntent;
import android.content.Context;

import com.torvazo.common.CopyTask;
import com.torvazo.common.Dialogs;
import com.torvazo.common.FileRef;
import com.torvazo.common.beans.FileContent;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.InputProvider;
import com.torvazo.fileselector.beans.StreamableItem;
import com.torvazo.fileselector.operations.AppHelper;

import java.io.InputStream;

/**
 * Streams a StreamableItem into a destination file through the common DownloadTask wrapped in a
 * CopyTask.
 */
public class DownloadTask {
	private static final String LOG_TAG = DownloadTask.class.getName();

	private final StreamableItem item;
	/**
	 * The stream opens only when getInput is called. A null stream is still wrapped, so the item's
	 * type, length and time are passed along.
	 */
	private final InputProvider streamSource = new InputProvider() {
		@Override
		public Object getInput() {
			InputStream is = item.openStream();
			return is != null ? new FileContent(is, item.getMimeType(), item.getSize(), item.getLastModified()) :
					new FileContent(null, item.getMimeType(), item.getSize(), item.getLastModified());
		}
	};

	private final String downloadName;
	private final Context context;

	private final CopyTask task;
	private final String notificationKey;
	private final int notificationId;

	private boolean showDialog;

	/**
	 * Constructs download task for the specified destination file and source item.
	 * @param context - context to run code on.
	 * @param destFile - destination file.
	 * @param item - source item.
	 */
	public DownloadTask(Context context, FileRef destFile, StreamableItem item) {
		// Both arguments are checked before any task or notification is created.
		if (destFile == null) throw new IllegalArgumentException("No dest file!");
		if (item == null) throw new IllegalArgumentException("No item to download!");

		this.context = context;
		this.item = item;

		task = new CopyTask(new com.torvazo.common.DownloadTask(context, destFile, streamSource));
		notificationKey = task.getProgressView().getTaskId();
		notificationId = task.getNotification().getNotificationId();
		downloadName = item.getFileName(context);
		// The title is the item's file name, and the summary is the destination path.
		updateNotification(downloadName, destFile.toString());

		PendingIntent progressIntent = PendingIntent.getActivity(context, notificationId, AppHelper.createEditIntent(context, notificationKey), 0);
		task.getNotification().setContentIntent(progressIntent);
	}

	/**
	 * Gets the managed background task.
	 * @return background task instance.
	 */
	public CopyTask getTask() {
		return task;
	}

	/**
	 * Returns the download part of this task.
	 * @return download worker.
	 */
	public com.torvazo.common.DownloadTask getDownload() {
		return (com.torvazo.common.DownloadTask) task.getTask();
	}

	/**
	 * Starts the download task.
	 */
	public void start() {
		// With showDialog set, the conflict dialog may pick another destination; a null choice
		// means the download never starts.
		if (showDialog) {
			Dialogs.resolveFileConflictDefault(context, getDownload().getDestFile(), new Callbacks.Consumer<FileRef>() {
				@Override
				public void accept(FileRef newDestFile) {
					if (newDestFile != null) {
						getDownload().setDestFile(newDestFile);
						// The notification summary is updated to the chosen path before the
						// download executes.
						updateNotification(downloadName, newDestFile.toString());

						task.execute();
					}
				}
			});
		} else {
			task.execute();
		}
	}

	/**
	 * Update this task notification text.
	 * @param title - the new notification title.
	 * @param summary - the new notification summary.
	 */
	public void updateNotification(String title, String summary) {
		DownloadOperation.showDownloadNotification(context, task.getNotifyBuilder(), title, summary);
	}
}
