package com.torvazo.fileselector.download.tasks;

import android.content.Context;

import com.torvazo.common.AppDialog;
import com.torvazo.common.Dialogs;
import com.torvazo.common.EventLog;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.task.Callbacks;

/**
 * Runs one Runnable on a new thread while a non-cancelable progress dialog is shown, then closes
 * the dialog.
 */
public class BackgroundRunner {
	private final Context context;
	private final EventLog settings;
	private final AppDialog dialog;

	private String doneMessage;
	private final CancelToken cancelToken = new CancelToken();

	/**
	 * Creates new progress dialog controller based on specified creation information.
	 */
	public BackgroundRunner(Context context, String title, String message) {
		this.context = context;
		dialog = AppDialog.create(context, title);
		dialog.setSubtitle(message);
		dialog.setCancelable(false);
		settings = new EventLog(context);
	}

	/**
	 * Starts new progress on new background thread.
	 * @param callers - callbacks to run.
	 */
	public void start(final Runnable callers) {
		//show the dialog on default mode.
		Dialogs.showProgressDefault(dialog, new Callbacks() {
		    @Override
		    public void run() {
			    // The dialog's cancel only marks cancelToken; the running thread is not
			    // interrupted.
			    cancel();
		    }
	    });
		// starts executing the callers.
		new CallbackThread(callers).start();
	}

	/**
	 * Aborts progressing background callback.
	 */
	public void cancel() {
		cancelToken.setCancelled(true);
	}

	/**
	 * Callback thread ready for handling and report UI updates.
	 */
	private class CallbackThread extends Thread {
		public CallbackThread(Runnable r) {
			super(r);
		}

		@Override
		public void run() {
			// super.run executes the Runnable given to the constructor.
			try {
				//execute the big job out of the UI thread.
				super.run();
			} finally {
				//perform the UI updates on main thread.
				settings.post(new Runnable() {
					@Override
					public void run() {
						//progress self hide.
						dialog.dismiss();
						//display a single toast messages.
						if (doneMessage != null) {
							StorageUtils.showToast(context, doneMessage);
						}
					}
				});
			}
		}
	}
}
