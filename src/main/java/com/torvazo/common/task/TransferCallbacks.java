/*
 * Callbacks for a transfer: start, overall and per-item byte progress, each item's result, a
 * failure and a raw byte count.
 */
package com.torvazo.common.task;

public interface TransferCallbacks<T, R1, R2> {
    void onStart();

    void onProgress(int sz, long transferredBytes);
    void onItemProgress(int idx, T item, long transferredBytes);

    void onItemDone(int idx, T item, R1 result);
    void onFailure(R2 failure);
    void onBytes(long bytes);
}
