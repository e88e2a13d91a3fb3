package com.torvazo.fileselector.download.tasks;

import android.app.PendingIntent;
import android.content.Context;

import com.torvazo.common.BaseTask;
import com.torvazo.common.FileRef;
import com.torvazo.common.ProgressTask;
import com.torvazo.common.ZipCompressTask;
import com.torvazo.common.ZipExtractor;
import com.torvazo.common.beans.DestinationLabel;
import com.torvazo.common.beans.EntryInfo;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.AppSettings;

/**
 * Runs a zip compress or extract worker inside a ProgressTask and listens to it. Of the callbacks,
 * only onProgress does any work.
 */
public class ArchiveTask
		implements ProgressTask.Listener {
	private static final String LOG_TAG = DisplaceFiles.class.getName();

	private final Context context;
	private boolean showSize = true;

	private final ProgressTask task;
	private final String notificationKey;
	private final int notificationId;

	/**
	 * Constructs new instance for zipping of files.
	 * @param context - context instance to run on.
	 * @param zip - destination zip file.
	 * @param files - list of file to compress.
	 */
	public ArchiveTask(Context context, FileRef zip, FileRef[] files) {
		// The shared constructor creates task first, because showNotification writes into its
		// notification data.
		this(context, new ZipCompressTask(context, zip, files));

		showNotification(context.getString(R.string.compress),
				R.drawable.ic_compress, R.drawable.ic_notif_compress, zip);
	}

	/**
	 * Constructs new instance for unzipping of file.
	 * @param context - context instance to run on.
	 * @param zip - the source zip file.
	 * @param dir - the target folder where to extract files.
	 */
	public ArchiveTask(Context context, FileRef zip, FileRef dir) {
		this(context, new ZipExtractor(context, zip, dir));

		showNotification(context.getString(R.string.uncompress),
				R.drawable.ic_uncompress, R.drawable.ic_notif_uncompress, dir);
	}

	/**
	 * Setup shared by compress and extract. The progress view description keys the edit intent,
	 * and the notification id keeps each pending intent distinct.
	 */
	private ArchiveTask(Context context, BaseTask worker) {
		this.context = context;

		task = new ProgressTask(worker);
		notificationKey = task.getProgressView().getTaskId();
		notificationId = task.getNotification().getNotificationId();
		PendingIntent progressIntent = PendingIntent.getActivity(context, notificationId,
				AppHelper.createEditIntent(context, notificationKey), 0);
		task.getNotification().setContentIntent(progressIntent);

		task.setUseNotification(AppSettings.getInstance(context).isUseNotifWithTasks());
		// Registered as listener so onProgress can publish the total size.
		task.setListener(this);
	}

	/**
	 * Returns the managed background task.
	 * @return the task managed by this archive proxy task.
	 */
	public ProgressTask getTask() {
		return task;
	}

	/**
	 * Starts the compress or un-compress task.
	 */
	public void start() {
		task.start();
	}

	@Override
	public void onStarted() {
	}

	@Override
	public void onProgress(int total, long totalSize) {
		// publish the total size, if known, to the notification panel.
		if (totalSize > 0 && showSize) {
			AppHelper.setTotalSizeText(task.getNotificationData(), totalSize);
		}
	}

	@Override
	public void onEntryProgress(int index, EntryInfo entry, long entryDataSize) {
	}

	@Override
	public void onEntryDone(int total, EntryInfo item, DestinationLabel result) {
	}

	@Override
	public void onResult(TaskResult status) {
	}

	@Override
	public void onFinished(TaskResult status) {
	}

	private void showNotification(String title, int smallIcon, int syncIcon, FileRef item) {
		// The summary is always the local storage label, whichever direction the task runs.
		AppHelper.buildWarningNotification(task.getNotificationData(), title, context.getString(R.string.to) + ": " + item)
				.setSyncAndCancelIcons(syncIcon)
				.setTaskBarIcon(smallIcon)
				.setSummary(context.getString(R.string.local_storage));
	}
}
