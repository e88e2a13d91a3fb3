package com.torvazo.fileselector.download.tasks;

import android.app.PendingIntent;
import android.content.Context;

import com.torvazo.common.BaseTask;
import com.torvazo.common.EventLog;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.ProgressTask;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.DestinationLabel;
import com.torvazo.common.beans.EntryInfo;
import com.torvazo.common.beans.FileCounter;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.ErrorType2;
import com.torvazo.common.task.ResultCode;
import com.torvazo.common.task.TransferCallbacks;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.RemoteFile;
import com.torvazo.fileselector.model.ExplorerException;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Configured through the setters and then started. Both the files and the parent must be set
 * before start(), or the worker fails with UNKNOWN_ERROR. It also needs a listener set with
 * setListener(UploadListener), since the worker's own setListener takes the progress callbacks.
 */
public class UploadTask {
	private static final String LOG_TAG = UploadTask.class.getName();

	private final Context context;
	private final String destination;
	private final EventLog settings;

	private final ProgressTask task;

	private final String notificationKey;
	private final int notificationId;

	private UploadListener listener;
	private FileRef[] files;
	private RemoteFile parent;
	private long maxSize;
	private boolean showSize, reportTotal;
	private List<RemoteFile> uploaded = new ArrayList<>();
	private long pauseMillis = 1000L;

	/**
	 * Constructs upload task for the specified destination.
	 * @param context - context to run code on.
	 * @param destination - destination label.
	 */
	public UploadTask(Context context, String destination) {
		this.context = context;
		this.destination = destination;
		this.settings = new EventLog(context);

		task = new ProgressTask(new UploadWorker());
		AppHelper.buildWarningNotification(task.getNotificationData(), context.getString(R.string.file_upload),
				context.getString(R.string.to) + " " + destination)
				.setSyncIcon(android.R.drawable.stat_sys_upload)
				.setCancelIcon(android.R.drawable.stat_sys_upload_done)
				.setTaskBarIcon(R.drawable.ic_file_upload)
				.setSummary(destination);

		// The progress view description becomes the key of the edit intent, so tapping the
		// notification opens this task's progress.
		notificationKey = task.getProgressView().getTaskId();
		notificationId = task.getNotification().getNotificationId();
		// The notification id is used as the request code, which gives each task its own pending
		// intent.
		PendingIntent progressIntent = PendingIntent.getActivity(context, notificationId, AppHelper.createEditIntent(context, notificationKey), 0);
		task.getNotification().setContentIntent(progressIntent);

		task.setUseNotification(AppSettings.getInstance(context).isUseNotifWithTasks());
	}

	/**
	 * Gets the managed background task.
	 * @return background task instance.
	 */
	public ProgressTask getTask() {
		return task;
	}

	/**
	 * Gets the managed worker task.
	 * @return worker task instance.
	 */
	public UploadWorker getWorker() {
		return (UploadWorker) task.getWorker();
	}

	/**
	 * Sets the processing listener to the specified value.
	 * @param listener - specified listener.
	 */
	public void setListener(UploadListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the parent item to specified item.
	 * @param parent - specified value.
	 */
	public void setParent(RemoteFile parent) {
		this.parent = parent;
	}

	/**
	 * Sets the files/folders for upload.
	 * @param files - collection of files.
	 */
	public void setFiles(FileRef[] files) {
		this.files = files;
	}

	/**
	 * Sets the maximum number of bytes to be used for the upload operation.
	 * @param maxSize - number of bytes to set.
	 */
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Sets if to show the number of bytes on the notification panel.
	 * @param showSize - true to show, otherwise false.
	 */
	public void setShowSize(boolean showSize) {
		this.showSize = showSize;
	}

	/**
	 * Sets if to report the total number of bytes when the upload starts.
	 * @param reportTotal - true to report total bytes, otherwise false.
	 */
	public void setReportTotal(boolean reportTotal) {
		this.reportTotal = reportTotal;
	}

	/**
	 * Gets the uploaded items.
	 * After upload task has complete this property collection will
	 * contain all the new items created on the target system.
	 * @return uploaded items.
	 */
	public List<RemoteFile> getUploaded() {
		return uploaded;
	}

	/**
	 * Starts this task.
	 */
	public void start() {
		task.start();
	}

	/**
	 * Decides if this task has been cancelled or not.
	 * @return true if has been cancelled, otherwise false.
	 */
	public boolean isCancelled() {
		UploadWorker worker = getWorker();
		// Reads the worker's paused flag; it is false while no worker is available.
		return worker != null && worker.status.isPaused();
	}

	/**
	 * Updates the status of the current processed item.
	 * @param status - status value.
	 */
	public void updateStatus(final String status) {
		// A running view shows the message at once; otherwise setMessage only stores it.
		if (task.getProgressView().isRunning()) {
			task.getProgressView().setMessage(status);
		} else {
			task.getProgressView().setMessage(status);
		}
	}

	/**
	 * Interface that declares the list of callback methods provided
	 * by the caller when task is started.
	 */
	public interface UploadListener {
		/**
		 * Creates a folder with specified name in the specified parent.
		 * @param parent - parent item.
		 * @param folderName - name of the new folder.
		 * @return the folder, or null to skip it.
		 * @throws IOException if the folder can't be created.
		 */
		RemoteFile createFolder(RemoteFile parent, String folderName) throws IOException;

		/**
		 * Resolves the specified file item by transferring the file bytes.
		 * @param parent - parent item.
		 * @param file - source file or directory.
		 * @param callbacks - object that holds caller callbacks.
		 * @return remote file item processed.
		 * @throws ExplorerException if processing fails.
		 * @throws IOException if the transfer fails.
		 */
		RemoteFile resolveFile(RemoteFile parent, FileRef file, TransferCallbacks callbacks)
				throws ExplorerException, IOException;
	}

	/**
	 * Worker that uploads the files and folders to the target parent.
	 */
	public class UploadWorker extends BaseTask {
		private final TaskResult<ErrorType2> status = new TaskResult<>();
		private TransferCallbacks<EntryInfo, DestinationLabel, TaskResult> progressCallback;
		private int fileCount, fileIndex = -1;
		private long totalSize, startTime;

		@Override
		public void run() {
			// Taken before validation, so the elapsed time stored in finally covers every exit
			// path.
			startTime = System.currentTimeMillis();
			try {
				// onStart fires before the inputs are checked, so callbacks see a start even when
				// validation throws.
				if (progressCallback != null) {
					progressCallback.onStart();
				}

				if (files == null || files.length == 0) throw new IllegalArgumentException("No files to upload!");
				if (parent == null) throw new IllegalArgumentException("No parent data!");
				if (listener == null) throw new IllegalArgumentException("No listener to upload!");

				FileCounter scanInfo = new FileCounter();
				// The scan gets the status state so a cancel can stop it; the paused check below
				// ends the run without an error.
				FileUtils.scanFiles(scanInfo, files, status.getState());
				fileCount = scanInfo.getFileCount();
				totalSize = scanInfo.getTotalSize();
				if (status.isPaused()) {
					return;
				}

				task.getNotificationData().setTag(parent.getPath());
				// reports the total size if available.
				if (totalSize > 0L && showSize) {
					AppHelper.setTotalSizeText(task.getNotificationData(), totalSize);
				}

				// A maxSize of 0 or less turns the check off. Example: totalSize 150 MB and
				// maxSize 100 MB give missingSize 50 MB, stored as a Long for the message in
				// finally.
				if (maxSize > 0 && totalSize > maxSize) {
					long missingSize = totalSize - maxSize;
					if (missingSize > 0) {
						status.setError(ErrorType2.NOT_ENOUGH_SPACE);
						status.setData(missingSize);
						return;
					}
				}

				if (progressCallback != null) {
					// With reportTotal false the size is sent as 0.
					progressCallback.onProgress(fileCount, reportTotal ? totalSize : 0);
				}
				// process each file or folder.
				for (FileRef file : files) {
					if (status.isPaused()) {
						return;
					}
					// Only top-level entries are added to uploaded; nested entries are passed
					// false.
					uploadEntry(parent, file, true);
				}

				// The pause runs only when the task was not cancelled, and an interruption just
				// ends it early.
				if (!status.isPaused()) {
					try {
						Thread.sleep(pauseMillis);
					} catch (InterruptedException e) {
						// ignore error
					}
				}
				status.setDone(!status.isPaused());
			} catch (Exception e) {
				Logger.debug(LOG_TAG, "upload failed", e);
				// An error already set is kept; only otherwise does it become UNKNOWN_ERROR.
				if (status.getError() == null) {
					status.setError(ErrorType2.UNKNOWN_ERROR);
				}
			} finally {
				// onFailure receives the status on every exit, success included. A message is
				// built only when an error is set.
				if(progressCallback != null) {
					String errorMessage;
					if (status.getError() != null) {
						switch (status.getError()) {
							case NOT_ENOUGH_SPACE:
								// NOT_ENOUGH_SPACE is always set together with a Long missing size
								// in data.
								long missingSize = (Long) status.getData();
								errorMessage = context.getString(R.string.not_enough_space) + "\n" +
										context.getString(R.string.required_space) + ": " +
										FileUtils.formatSize(missingSize, null, StorageUtils.DECIMAL_PLACES);
								break;
							case UNKNOWN_ERROR:
								errorMessage = context.getString(R.string.operation_failed);
								break;
							default:
								// Only the two error types set in run have messages; any other
								// type throws from this finally block.
								throw new IllegalArgumentException("Invalid error type: " + status.getError());
						}
						status.setMessage(errorMessage);
					}
					progressCallback.onFailure(status);
				}
				// The elapsed run time in milliseconds is stored through setBytes.
				status.setElapsedMillis(System.currentTimeMillis() - startTime);
			}
		}

		@Override
		public Context getContext() {
			return context;
		}

		@Override
		public void setListener(TransferCallbacks<EntryInfo, DestinationLabel, TaskResult> progressCallback) {
			this.progressCallback = progressCallback;
		}

		@Override
		public void allowRetry() {
			// nothing internal to manage.
		}

		@Override
		public TaskResult getStatus() {
			return status;
		}

		/**
		 * Directories are created remotely and walked recursively, and files are sent through
		 * resolveFile. If a folder cannot be created, it and all of its contents are skipped as
		 * one canceled item.
		 */
		private void uploadEntry(RemoteFile parent, FileRef file, boolean addToList) {
			// check if can continue to process.
			if (status.isPaused()) {
				return;
			}
			if (FileUtils.isPlainDirectory(file)) {
				// create the directory in the remote system.
				if (parent != null) {
					try {
						parent = listener.createFolder(parent, file.getName());
					} catch (IOException e) {
						Logger.debug(LOG_TAG, "folder creation failed: " + file, e);
						parent = null;
					}
				}
				if (parent != null) {
					if (addToList) {
						uploaded.add(parent);
					}
					FileRef[] children = file.listFiles();
					if (children != null) {
						for (FileRef child : children) {
							// check if can continue to process.
							if (status.isPaused()) {
								return;
							}
							uploadEntry(parent, child, false);
						}
					}
				} else {
					// folder creation failed.
					skipDirectory(file);
				}
			} else {
				String destPath;

				// fileIndex starts at -1, so the first file reports index 0.
				fileIndex++;
				if (parent != null) {
					destPath = parent.getPath() + "/" + file.getName();
				} else {
					destPath = context.getString(R.string.skip);
				}

				EntryInfo item = new EntryInfo(file.getAbsolutePath(), destPath);
				DestinationLabel result = new DestinationLabel();

				RemoteFile child;
				try {
					if (progressCallback != null) {
						progressCallback.onItemProgress(fileIndex, item, file.length());
						progressCallback.onBytes(-1);
					}
					// check if having a parent to transfer data to it.
					if (parent != null) {
						child = listener.resolveFile(parent, file, progressCallback);

						result.setResultCode(ResultCode.SUCCESS);
						if (addToList) {
							uploaded.add(child);
						}
					} else {
						// A missing parent goes through the ExplorerException path and is reported
						// as CANCELED.
						throw new ExplorerException("skipping file: " + file);
					}
				} catch (ExplorerException e) {
					result.setResultCode(ResultCode.CANCELED);
				} catch (Exception e) {
					Logger.debug(LOG_TAG, "file upload failed: " + file, e);

					// ExplorerException maps to CANCELED; any other exception maps to FAILED with
					// a label naming the file.
					result.setResultCode(ResultCode.FAILED);
					result.setLabel(context.getString(R.string.file_upload_failed) + ": " + file);
				} finally {
					if (progressCallback != null) {
						// A cancel overrides whatever result this item reached.
						if (status.isPaused()) {
							// mark the result as canceled because of status cancel.
							result.setResultCode(ResultCode.CANCELED);
						}
						progressCallback.onItemDone(fileIndex, item, result);
					}
				}
			}
		}

		/**
		 * Reports the folder as one canceled item, then moves fileIndex past everything under it
		 * so later indices still follow the upfront scan count.
		 */
		private void skipDirectory(FileRef file) {
			// check if can continue to process.
			if (status.isPaused()) {
				return;
			}
			FileRef[] children = file.listFiles();
			String destPath = context.getString(R.string.skip);
			EntryInfo item = new EntryInfo(file.getAbsolutePath(), destPath);
			final DestinationLabel result = new DestinationLabel();

			// report the file and size but not number of bytes being skipped.
			int index = fileIndex + 1;
			try {
				if (progressCallback != null) {
					progressCallback.onItemProgress(index, item, file.length());
					progressCallback.onBytes(-1);
				}
				if (children != null) {
					FileCounter scanResult = new FileCounter();
					FileUtils.scanFiles(scanResult, children, status.getState());

					fileIndex += scanResult.getFileCount();
					fileIndex += scanResult.getLinkCount();
				}
				result.setResultCode(ResultCode.CANCELED);
			} finally {
				if (progressCallback != null) {
					progressCallback.onItemDone(index, item, result);
				}
			}
		}
	}
}
