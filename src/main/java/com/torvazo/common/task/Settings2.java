package com.torvazo.common.task;

import android.content.Context;

import com.torvazo.common.ClickListener;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;

/**
 * Contract only. Implementations decide what each getter returns, including the units of
 * getTimeout and getMaxSize and whether getRetries may be zero.
 */
public interface Settings2 {
    void attach(Context context);
    void apply(UpdateListener task);
    void showDialog();
    void cancelTask();

    ClickListener getHolder();
    boolean isOnline();
    boolean isRunning();
    String getTitle();
    int getProgress();
    TaskResult getFilter();
    NotifyBuilder getSort();
    String getDescription();
    int getTimeout();
    int getRetries();

    int getMaxSize();
    boolean isVerbose();

    String getPath();
}
