/*
 * Moves an array of FileItem on its own thread by handing each one to a MoveListener, while a
 * non-cancelable dialog lists one row per processed item. The run loop updates the shared counters
 * (index, percent, successCount, currentName) and posts every dialog and UpdateListener refresh
 * through the EventLog. Callers must set items and a listener before starting the thread.
 * Cancelling sets the paused flag in the shared TaskResult, and that flag is checked before each
 * item. At the end showResult picks canceled, complete or failed text, shows a toast with the
 * success count and runs the callback.
 */
package com.torvazo.fileselector.download.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.torvazo.common.AppDialog;
import com.torvazo.common.ClickListener;
import com.torvazo.common.EventLog;
import com.torvazo.common.Logger;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ChoiceItem;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.Settings2;
import com.torvazo.common.task.UpdateListener;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.SelectionState;
import com.torvazo.fileselector.operations.AppHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A thread that moves each item through MoveListener and shows progress in a dialog.
 */
public class MoveTask extends Thread implements Settings2 {
	private static final String LOG_TAG = MoveTask.class.getName();

	/**
	 * Dialog rows. Index 0 is the placeholder currentItem added by attach, and one ChoiceItem
	 * follows for each processed item. showResult removes the placeholder when the run ends.
	 */
	private final List<ChoiceItem> progressItems = new ArrayList<>();

	private Context context;
	private EventLog settings;

	private AppDialog dialog;
	/**
	 * showResult clears hideable so that refreshDialog stops offering the hide button once results
	 * are shown.
	 */
	private boolean hideable = true, dismissed;

	private ChoiceItem currentItem;
	private ClickListener completionHandler;
	private Drawable checkIcon, closeIcon;
	private MoveListener listener;
	private Callbacks callback;

	private Object tag;
	private FileItem[] items;
	/**
	 * index is the item in progress and never passes total - 1. run sets percent to -1 until the
	 * first item completes.
	 */
	private int total, percent, index, successCount;
	private String currentName, taskId = UUID.randomUUID().toString();
	/**
	 * pauseMillis is the delay after the last item and before onDone, so the final progress stays
	 * visible.
	 */
	private long pauseMillis = 1000L, startTime;

	private final NotifyBuilder labels;
	/**
	 * Paused means cancel was requested, done means every item went through, and a known elapsed
	 * time means run has returned.
	 */
	private final TaskResult taskState = new TaskResult();
	private UpdateListener updateListener;


	public MoveTask(Context context) {
		this.labels = new NotifyBuilder(context);
		this.checkIcon = AppHelper.getImageIconDrawable(context, R.drawable.ic_check);
		this.closeIcon = AppHelper.getImageIconDrawable(context, R.drawable.ic_close);

		// attach creates the dialog, so it has to run here before run or refreshDialog use it.
		attach(context);
	}

	@Override
	public void run() {
		startTime = System.currentTimeMillis();
		try {
			this.total = items.length;
			percent = -1;
			// A null or empty items array throws here; the catch logs it and showResult then
			// reports the failed text.
			currentName = items[0].getName();

			settings.post(new Runnable() {
				@Override
				public void run() {
					refreshDialog();
					showDialog();

					if (updateListener != null) {
						updateListener.onUpdate(null);
					}
				}
			});

			// check if the task can continue to process.
			if (!listener.isReady()) {
				// Returning here leaves done false, so showResult shows the failed text, or the
				// canceled text if paused.
				return;
			}
			if (taskState.isPaused()) {
				return;
			}

			if (items == null || items.length == 0) throw new IllegalArgumentException("No items to move!");

			// refresh UI with total count and update dialog on the main thread.
			settings.post(new Runnable() {
				@Override
				public void run() {
					refreshDialog();

					if (updateListener != null) {
						updateListener.onUpdate(null);
					}
				}
			});
			// process each file or folder.
			for (FileItem item : items) {
				// Cancel is only honoured between items; an item already passed to createItem is
				// not interrupted.
				if (taskState.isPaused()) {
					return;
				}
				processItem(listener.createItem(item));
			}

			if (!taskState.isPaused()) {
				try {
					Thread.sleep(pauseMillis);
				} catch (InterruptedException e) {
					// ignore error
				}
			}

			listener.onDone();
			// Done is set only if no cancel arrived during the pause or onDone.
			taskState.setDone(!taskState.isPaused());
		} catch (Exception e) {
			Logger.debug(LOG_TAG, "move to failed", e);
		} finally {
			// showResult posts its work first and the elapsed time is stored after it; isFinished
			// and the cancel guard depend on that elapsed value.
			showResult();
			taskState.setElapsedMillis(System.currentTimeMillis() - startTime);
		}
	}

	@Override
	public String getTaskId() {
		return taskId;
	}

	@Override
	public NotifyBuilder getNotifyBuilder() {
		return labels;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public String getTitle() {
		return currentName;
	}

	@Override
	public int getProgress() {
		return percent;
	}

	@Override
	public int getItemCount() {
		return total;
	}

	@Override
	public int getCurrentIndex() {
		return index;
	}

	@Override
	public int getSuccessCount() {
		return successCount;
	}

	@Override
	public boolean hasWarning() {
		return false;
	}

	@Override
	public String getWarning() {
		return null;
	}

	@Override
	public boolean isFinished() {
		// Finished once run has stored its elapsed time.
		return taskState.isElapsedKnown();
	}

	@Override
	public TaskResult getResult() {
		return taskState;
	}

	@Override
	public void showDialog() {
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	@Override
	public void attach(Context context) {
		this.context = context;
		this.settings = new EventLog(context);
		// create a dialog to show the activity status.
		dialog = AppDialog.create(context, labels.getTitle());
		dialog.setCancelable(false);

		// Reattaching to a new context keeps the existing rows, so currentItem again points at the
		// placeholder row.
		if (progressItems.isEmpty()) {
			currentItem = new ChoiceItem();
			progressItems.add(currentItem);
		} else {
			currentItem = progressItems.get(0);
		}
		dialog.setBeanItems(progressItems);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel takes effect only while isElapsedKnown is false; the same condition
				// controls the hide button.
				if (!taskState.isElapsedKnown()) {
					cancelTask();
				}
			}
		});
		dialog.setNeutralButton(context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MoveTask.this.dialog.cancel();
					}
				});
		refreshDialog();
	}

	@Override
	public void cancelTask() {
		taskState.setPaused(true);
	}

	@Override
	public void apply(UpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	@Override
	public ClickListener getClickListener() {
		return completionHandler;
	}

	public MoveTask setCompletionHandler(ClickListener completionHandler) {
		this.completionHandler = completionHandler;
		return this;
	}

	public MoveTask setItems(FileItem[] items) {
		this.items = items;
		return this;
	}

	public Object getTag() {
		return tag;
	}

	public MoveTask setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public MoveTask setListener(MoveListener listener) {
		this.listener = listener;
		return this;
	}

	public MoveTask setCallback(Callbacks callback) {
		this.callback = callback;
		return this;
	}

	public MoveTask setPauseMillis(long pauseMillis) {
		this.pauseMillis = pauseMillis;
		return this;
	}

	public void refreshDialog() {
		dialog.setTitle(labels.getTitle());
		dialog.setSubtitle(labels.getContentText());
		dialog.setMessage(labels.getSubText());

		// The hide button only dismisses the dialog, and the thread keeps running.
		if (hideable && !taskState.isElapsedKnown()) {
			dialog.setPositiveButton(context.getString(R.string.hide),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MoveTask.this.dialog.dismiss();
						}
					});
		} else {
			// After the run ends, or once hideable is cleared, the positive button is removed.
			dialog.updateButton(DialogInterface.BUTTON_POSITIVE, null);
		}
	}

	private void processItem(final SelectionState selItem) {
		ChoiceItem choice = selItem.getSelection();
		// The listener's own icon is kept; otherwise an enabled item gets the check icon and also
		// counts as a success, and any other item gets the close icon.
		if (choice.getIcon() == null) {
			choice.setIcon(selItem.isEnabled() ? checkIcon : closeIcon);
		}

		if (selItem.isEnabled()) {
			successCount++;
		}
		// With total 4, the first item (index 0) gives 1 / 0.04 = 25 and the last (index 3) gives
		// 4 / 0.04 = 100.
		percent = (int) Math.round((index + 1) / ((double) total / 100));
		// index advances only while another item follows, so currentName already names the next
		// item and the last item leaves index at total - 1.
		if (index < total - 1) {
			index++;
			currentName = items[index].getName();
		}
		settings.post(new Runnable() {
			@Override
			public void run() {
				progressItems.add(choice);
				//complete the item.
				currentItem.notifyAdapter();
				if (updateListener != null) {
					updateListener.onUpdate(null);
				}
			}
		});
	}

	private void showResult() {
		// Canceled takes priority over complete; failed is left for an exception or a listener
		// that was not ready.
		final String text = taskState.isPaused() ?
				labels.getCanceledText() : (taskState.isDone() ?
				labels.getCompleteText() : labels.getFailedText());

		settings.post(new Runnable() {
			@Override
			public void run() {
				if (dismissed) {
					// has moved to background.
					dialog.dismiss();
				} else {
					hideable = false;

					// Dropping the placeholder and refreshing with hideable false leaves only the
					// item rows and no hide button.
					progressItems.remove(0).notifyAdapter();
					refreshDialog();
				}
				// notify parent task changed.
				if (updateListener != null) {
					updateListener.onUpdate(null);
				}
				// report the task completion.
				StorageUtils.showToast(context, text + " (" + successCount + "/" + total + ")");

				// The callback runs last, after the dialog, update listener and toast have been
				// handled.
				if (callback != null) {
					callback.run();
				}
			}
		});
	}

	/**
	 * Callbacks that perform the move of each item.
	 */
	public interface MoveListener {
		/**
		 * Processes the specified item.
		 * @param item - the item to process.
		 * @return state of the processed item.
		 */
		SelectionState createItem(FileItem item);

		/**
		 * Will be called when all items have been processed.
		 */
		void onDone();

		/**
		 * Will be called from the currently executing task method.
		 * @return true if can continue processing, otherwise false.
		 */
		boolean isReady();
	}
}
