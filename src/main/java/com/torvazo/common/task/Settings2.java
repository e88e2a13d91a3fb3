package com.torvazo.common.task;

import android.content.Context;

import com.torvazo.common.ClickListener;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;

/**
 * Contract only. Implementations decide what each getter returns, including the units of
 * getItemCount and getSuccessCount and whether getCurrentIndex may be zero.
 */
public interface Settings2 {
    void attach(Context context);
    void apply(UpdateListener task);
    void showDialog();
    void cancelTask();

    ClickListener getClickListener();
    boolean isFinished();
    boolean isRunning();
    String getTitle();
    int getProgress();
    TaskResult getResult();
    NotifyBuilder getNotifyBuilder();
    String getTaskId();
    int getItemCount();
    int getCurrentIndex();

    int getSuccessCount();
    boolean hasWarning();

    String getWarning();
}
