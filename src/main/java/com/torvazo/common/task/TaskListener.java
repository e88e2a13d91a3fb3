/*
 * Callbacks for a task's start, progress flags, per-item progress and final result.
 */
package com.torvazo.common.task;

public interface TaskListener<T, R> {
    void onStart();
    void onProgress(long flags);
    void onItemProgress(T item, long flags);
    void onComplete(R result);
}
