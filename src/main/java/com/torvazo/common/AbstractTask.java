package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.TaskListener;

/**
 * A single-item task run on its own thread, such as a download. CopyTask shows its progress.
 */
public abstract class AbstractTask extends Thread {

    public abstract Context getContext();

    public abstract void setListener(TaskListener<String, TaskResult> listener);

    public abstract TaskResult getResult();
}
