/*
 * Shows thumbnails in ImageView widgets. It serves them from an in-memory DrawableCache when
 * present and otherwise loads them on a thread pool. A load first puts a placeholder ThumbDrawable
 * in the view that weakly refers to its ThumbTask, so a later request for the same view can find
 * that task and either keep it (same key) or cancel it. The task waits while suspended, then
 * decodes the stored bitmap unless the store reports it stale, falls back to ThumbExtractor, and
 * caches the result. The result is applied only if the view still shows that task's placeholder;
 * paused and released stop pending and new work.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.task.DrawableCache;
import com.torvazo.common.task.ThumbExtractMode;
import com.torvazo.common.task.ThumbSize;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoader {

    private static final String TAG = ImageLoader.class.getName();

    private final Context context;

    //----------------------------------------------------------------------
    //--- Loading
    //----------------------------------------------------------------------

    private final DrawableCache thumbStorage;
    private final ThumbExtractor thumbProcessor;

    //----------------------------------------------------------------------
    //--- Misc
    //----------------------------------------------------------------------

    private final Object lock = new Object();
    /**
     * Placeholder bitmaps keyed by thumbnail type only, so each type is decoded once, at the size
     * of the first request that needed it, and recycled in release.
     */
    private final Map<Integer, Bitmap> bitmapCache = new HashMap<>();

    //----------------------------------------------------------------------
    //--- State
    //----------------------------------------------------------------------

    private boolean suspended;
    /**
     * Volatile because worker threads read it in shouldAbort without holding lock.
     */
    private volatile boolean paused;
    /**
     * Handed to the store's isStale check on every background load.
     */
    private boolean skipCheck;
    private boolean released;

    //----------------------------------------------------------------------
    //--- Input
    //----------------------------------------------------------------------

    private LoadListener listener;
    /**
     * Used when there is no listener or the listener returns 0 for a key.
     */
    private int placeholderRes = R.drawable.loading;
    /**
     * Shown only when a load fails and no listener is set.
     */
    private int errorRes = R.drawable.unk_file;

    /**
     * Lets a caller pick the placeholder per key and react to results; when set, onLoadFailed
     * replaces showing errorRes.
     */
    public interface LoadListener {
        int getPlaceholderRes(ThumbnailKey thumbInfo);

        void onLoadSuccess(ImageView imgView, ThumbnailKey thumbInfo);

        void onLoadFailed(ImageView imgView, ThumbnailKey thumbInfo);
    }

    public ImageLoader(Context context, DrawableCache thumbStorage) {
        this.context = context;
        this.thumbStorage = thumbStorage;
        // The extractor writes into the same store that the cache reads from, so extracted thumbs
        // are found by later loads.
        thumbProcessor = new ThumbExtractor(context, ThumbExtractMode.EXTRACT_SMALL_AND_MEDIUM, thumbStorage.getStore());
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(10);
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "AsyncTask #" + count.getAndIncrement());
            }
        };
        // With 5 core threads and a queue of 10, extra tasks queue first. More threads, up to 128,
        // start only when the queue is full, and beyond that the oldest queued task is dropped to
        // make room.
        executor = new ThreadPoolExecutor(5, 128, 1L, TimeUnit.SECONDS, queue, threadFactory,
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * Order matters: a released loader only warns, and a key marked fallback-only takes the
     * failure path at once without loading. A cache hit is applied synchronously, and only a miss
     * starts a background task.
     */
    public void display(ImageView imgView, ThumbnailKey thumbInfo, ThumbSize thumbSize) {
        if (released) {
            Logger.warn(TAG, "Process already released!");
        } else if (thumbInfo.isFallbackOnly()) {
            applyDrawable(imgView, thumbInfo, null);
        } else {
            BitmapDrawable bd = thumbStorage.get(thumbInfo.getFileId(), thumbSize);
            if (bd != null) {
                applyDrawable(imgView, thumbInfo, bd);
            } else {
                startLoad(imgView, thumbInfo, thumbSize);
            }
        }
    }

    /**
     * Suspension blocks workers at the start of doInBackground; clearing it wakes every waiter so
     * they proceed.
     */
    public void setSuspended(boolean suspended) {
        synchronized (lock) {
            this.suspended = suspended;
            if (!this.suspended) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Sets released before anything else so display and shouldLoad refuse new work, then pauses so
     * running and queued tasks abort, which also wakes suspended ones. Queued tasks still run
     * after shutdown but see paused and skip loading.
     */
    public void release() {
        released = true;
        setPaused(true);
        thumbStorage.clear();
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
        executor.shutdown();
        System.gc();
    }

    public void setSkipCheck(boolean skipCheck) {
        this.skipCheck = skipCheck;
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Either value also clears suspension, so a task blocked in the wait loop wakes and, when
     * paused, aborts.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        setSuspended(false);
    }

    public DrawableCache getThumbStorage() {
        return thumbStorage;
    }

    public ThumbExtractor getThumbProcessor() {
        return thumbProcessor;
    }

    public final ThreadPoolExecutor executor;

    /**
     * The placeholder is attached before execution so that getView in the task finds this task on
     * the view.
     */
    private void startLoad(ImageView imgView, ThumbnailKey thumbInfo, ThumbSize thumbSize) {
        if (shouldLoad(imgView, thumbInfo)) {
            ThumbTask task = new ThumbTask(imgView, thumbInfo, thumbSize);
            attachTask(imgView, thumbInfo, thumbSize, task);
            task.executeOnExecutor(executor);
        }
    }

    /**
     * Returns false when the view already runs a task for an equal key, so a rebind does not
     * restart it. A task for another key is cancelled with interruption before the new one is
     * allowed.
     */
    private boolean shouldLoad(ImageView imgView, ThumbnailKey thumbInfo) {
        ThumbTask runningTask = getTask(imgView);
        if (runningTask != null) {
            if (runningTask.thumbInfo != null && runningTask.thumbInfo.equals(thumbInfo)) {
                return false;
            }
            runningTask.cancel(true);
            Logger.verbose(TAG, "cancelPotential - cancelled work for: " + thumbInfo);
        }
        return !released;
    }

    /**
     * Example: a listener returning 0 for a key gives placeholderRes, which is R.drawable.loading
     * unless changed.
     */
    private int resolvePlaceholderRes(ThumbnailKey thumbInfo) {
        int ret = 0;
        if (listener != null) {
            ret = listener.getPlaceholderRes(thumbInfo);
        }
        return ret == 0 ? placeholderRes : ret;
    }

    private Bitmap getCachedBitmap(ThumbnailKey thumbInfo, ThumbSize thumbSize) {
        Bitmap placeholderBitmap = bitmapCache.get(thumbInfo.getType());
        if (placeholderBitmap == null) {
            int plResId = resolvePlaceholderRes(thumbInfo);
            // Decoded at the pixel size the default provider gives for thumbSize.
            placeholderBitmap = BitmapUtils.decodeResource(context.getResources(),
                    plResId, thumbProcessor.getDefaultStore().getSize(thumbSize));
            bitmapCache.put(thumbInfo.getType(), placeholderBitmap);
        }
        return placeholderBitmap;
    }

    /**
     * Holds its task weakly so the placeholder in a view does not keep a finished or abandoned
     * task reachable.
     */
    private static class ThumbDrawable extends BitmapDrawable {

        private final WeakReference<ThumbTask> taskRef;

        private ThumbDrawable(Resources res, Bitmap bitmap, ThumbTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<>(task);
        }

        private ThumbTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Returns null for a null view or any drawable other than a placeholder, such as a loaded
     * thumb or error image.
     */
    private ThumbTask getTask(ImageView imgView) {
        if (imgView != null) {
            Drawable drawable = imgView.getDrawable();
            if (drawable instanceof ThumbDrawable) {
                ThumbDrawable loadedDrawable = (ThumbDrawable) drawable;
                return loadedDrawable.getTask();
            }
        }
        return null;
    }

    private void attachTask(ImageView imageView, ThumbnailKey data, ThumbSize thumbSize, ThumbTask task) {
        Bitmap placeholderBmp = getCachedBitmap(data, thumbSize);
        imageView.setImageDrawable(new ThumbDrawable(imageView.getResources(), placeholderBmp, task));
    }


    private class ThumbTask extends AsyncTask<Void, Void, BitmapDrawable> {

        private final WeakReference<ImageView> viewRef;
        private final ThumbnailKey thumbInfo;
        private final ThumbSize thumbSize;
        /**
         * Passed to the store's staleness check and set when the task is cancelled.
         */
        private final CancelToken cancelFlag = new CancelToken();

        private ThumbTask(ImageView view, ThumbnailKey _data, ThumbSize _size) {
            viewRef = new WeakReference<>(view);
            thumbInfo = _data;
            thumbSize = _size;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            synchronized (lock) {
                // cancel(true) interrupts this thread; the exception is swallowed and the loop
                // re-checks isCancelled. A cancelled task therefore leaves the wait, while a plain
                // interrupt does not.
                while (suspended && !isCancelled()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // keep waiting until resumed or cancelled
                    }
                }
            }

            Bitmap bitmap = null;
            // A null store skips straight to extraction.
            if (!shouldAbort() && thumbStorage.getStore() != null) {
                // When isStale reports true the entry is evicted, and bitmap stays null so it is
                // rebuilt by the extractor below.
                if (thumbStorage.getStore().isStale(thumbInfo, skipCheck, cancelFlag)) {
                    thumbStorage.getStore().evict(thumbInfo);
                    Logger.verbose(TAG, "Stale thumb: " + thumbInfo);
                } else if (!shouldAbort()) {
                    bitmap = thumbStorage.getStore().decode(thumbInfo, thumbSize,
                        thumbProcessor.getDefaultStore().getSize(thumbSize));
                }
            }

            // Reached when the stored entry was stale, missing or undecodable; the extractor
            // builds a fresh one and, with a store, persists it.
            if (bitmap == null && !shouldAbort()) {
                bitmap = thumbProcessor.loadThumb(thumbInfo, thumbSize);
            }

            BitmapDrawable drawable = null;
            if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }

            if (drawable != null) {
                // Cached even if the view has moved on, so a later display of the same key hits
                // the cache.
                thumbStorage.put(thumbInfo.getFileId(), thumbSize, drawable);
            }

            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            ImageView imgView = getView();
            if (imgView != null) {
                applyDrawable(imgView, thumbInfo, drawable);
                // Only a failure not caused by pause or cancellation marks the key fallback-only,
                // so later display calls skip loading it.
                if (drawable == null && !paused && !isCancelled()) {
                    thumbInfo.setFallbackOnly(true);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Notifies every thread waiting on lock so they re-check their loop condition.
            cancelFlag.setCancelled(true);
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        private ImageView getView() {
            ImageView imgView = viewRef.get();
            // The identity check makes the result null once the view has been given another task
            // or a final image, so late results are not applied.
            return this == getTask(imgView) ? imgView : null;
        }

        private boolean shouldAbort() {
            // Checked between the slow steps so a paused, cancelled or detached task stops early.
            return paused || isCancelled() || getView() == null;
        }
    }

    /**
     * On failure with a listener set, the listener alone decides what the view shows; the
     * placeholder stays unless the listener replaces it.
     */
    private synchronized void applyDrawable(ImageView imgView, ThumbnailKey thumbInfo, BitmapDrawable drawable) {
        if (drawable != null) {
            imgView.setImageDrawable(drawable);
            if (listener != null) {
                listener.onLoadSuccess(imgView, thumbInfo);
            }
        } else {
            if (listener != null) {
                listener.onLoadFailed(imgView, thumbInfo);
            } else {
                imgView.setImageResource(errorRes);
            }
        }

    }


}
