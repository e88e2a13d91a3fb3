/*
 * Runs as a thread whose run method lists the store's keys, checks them one by one, and logs the
 * eviction count when done, including on early exit.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.task.BitmapStore;

/**
 * Background pass that evicts every stored key for which isStale reports true. force is passed
 * through to that check.
 */
public class ThumbCleaner extends Thread {

    private static final String TAG = ThumbCleaner.class.getName();

    private final Context context;
    private final BitmapStore thumbStore;
    private final boolean force;

    /**
     * Shared by the key listing and every staleness check; once set, the loop stops before the
     * next key.
     */
    private final CancelToken cancelFlag = new CancelToken();


    public ThumbCleaner(Context context, BitmapStore thumbStore, boolean force) {
        this.context = context;
        this.thumbStore = thumbStore;
        this.force = force;
    }

    @Override
    public void run() {
        Logger.debug(TAG, "Cleaning thumbs ..");
        int removed = 0;
        try {
            ThumbnailKey[] list = thumbStore.findKeys(cancelFlag);
            // A null listing ends the pass early; the finally block still logs, reporting 0
            // deleted.
            if (list == null) {
                Logger.warn(TAG, "Null list!");
                return;
            }

            for (ThumbnailKey thumbInfo : list) {
                if (!isCancelled()) {
                    if (thumbStore.isStale(thumbInfo, force, cancelFlag)) {
                        thumbStore.evict(thumbInfo);
                        ++removed;
                    }
                } else {
                    break;
                }
            }
        } finally {
            Logger.debug(TAG, "Cleaning finished: " + removed + " deleted.");
        }
    }

    public boolean isCancelled() {
        return cancelFlag.isCancelled();
    }
}
