package com.torvazo.common.task;

import android.os.Message;

/**
 * Told by a task each time its state shown in the task panel changes.
 */
public interface UpdateListener {
    void onUpdate(Message message);
}
