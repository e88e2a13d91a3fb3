package com.torvazo.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torvazo.common.task.Callbacks;

/**
 * Handler on the main looper through which worker threads run UI work and show messages to the
 * user. Messages are shown as toasts in the current context.
 */
public class EventLog extends Handler {

    private Context context;

    public EventLog(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    /**
     * Messages shown after this call use the given context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Runs the action at once on the main thread, otherwise posts it there.
     */
    public void runOnUiThread(final Callbacks action) {
        if (Looper.myLooper() == getLooper()) {
            action.run();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    action.run();
                }
            });
        }
    }

    /**
     * Shows the message as a long toast on the main thread.
     */
    public void showMessage(final String message) {
        final Context target = context;
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(target, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
