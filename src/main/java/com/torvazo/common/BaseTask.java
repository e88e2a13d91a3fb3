package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.DestinationLabel;
import com.torvazo.common.beans.EntryInfo;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.TransferCallbacks;

/**
 * Worker of a transfer task (copy, zip, unzip, upload). A ProgressTask runs it on its own thread
 * and follows it through the progress listener; the status tells how it ended.
 */
public abstract class BaseTask implements Runnable {

    public abstract Context getContext();

    public abstract void setListener(TransferCallbacks<EntryInfo, DestinationLabel, TaskResult> listener);

    /**
     * Lets the worker retry once an entry that failed in a way that allows it. Called before run.
     */
    public abstract void allowRetry();

    public abstract TaskResult getStatus();
}
