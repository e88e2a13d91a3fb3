// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served. The
// app reaches it as Configuration.e() and calls a() by that minified name.
package me.panpf.sketch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.panpf.sketch.c.i;
import me.panpf.sketch.i.d;
import me.panpf.sketch.i.h;
import me.panpf.sketch.i.q;
import me.panpf.sketch.i.w;

/**
 * Decodes the images of SketchImageViews on background threads and shows them on the main thread.
 * Images are down-sampled by powers of two until neither side exceeds MAX_SIDE pixels.
 */
public final class DisplayExecutor {

    private static final int MAX_SIDE = 2048;

    private final ImageSizeCache sizeCache;
    private final MemoryCache memoryCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "sketch-display");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Displays not finished yet; used on the main thread only. */
    private final Set<Request> running = new HashSet<>();

    DisplayExecutor(ImageSizeCache sizeCache, MemoryCache memoryCache) {
        this.sizeCache = sizeCache;
        this.memoryCache = memoryCache;
    }

    /** Cancels every running display; each listener is told CANCELED. */
    public void a() {
        for (Request request : new ArrayList<>(running)) {
            request.cancel(d.CANCELED);
        }
    }

    /** Starts showing the image file at path in view; call on the main thread. */
    void start(SketchImageView view, String path, h listener) {
        Request request = new Request(view, path, listener);
        running.add(request);
        if (listener != null) {
            listener.a();
        }
        executor.execute(request);
    }

    /**
     * One display: run() decodes on a worker thread, the rest runs on the main thread.
     */
    final class Request implements Runnable {

        private final SketchImageView view;
        private final String path;
        private final h listener;

        Request(SketchImageView view, String path, h listener) {
            this.view = view;
            this.path = path;
            this.listener = listener;
        }

        @Override
        public void run() {
            File file = new File(path);
            if (!file.isFile() || !file.canRead()) {
                postFailure(q.NOT_FOUND);
                return;
            }
            // The key changes when the file is rewritten, so no stale image is served.
            String key = path + ":" + file.lastModified() + ":" + file.length();
            try {
                i size = sizeCache.get(key);
                if (size == null) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        postFailure(q.DECODE_ERROR);
                        return;
                    }
                    size = new i(bounds.outWidth, bounds.outHeight);
                    sizeCache.put(key, size);
                }
                w from = w.MEMORY_CACHE;
                Bitmap bitmap = memoryCache.get(key);
                if (bitmap == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    while (Math.max(size.width, size.height) / options.inSampleSize > MAX_SIDE) {
                        options.inSampleSize *= 2;
                    }
                    bitmap = BitmapFactory.decodeFile(path, options);
                    if (bitmap == null) {
                        postFailure(q.DECODE_ERROR);
                        return;
                    }
                    memoryCache.put(key, bitmap);
                    from = w.LOCAL;
                }
                postSuccess(bitmap, from, size);
            } catch (OutOfMemoryError e) {
                postFailure(q.DECODE_ERROR);
            }
        }

        /** Ends the display unless it already ended; the listener hears cause. */
        void cancel(d cause) {
            if (running.remove(this) && listener != null) {
                listener.a(cause);
            }
        }

        private void postSuccess(final Bitmap bitmap, final w from, final i size) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (running.remove(Request.this)) {
                        view.setImageBitmap(bitmap);
                        if (listener != null) {
                            listener.a(view.getDrawable(), from, size);
                        }
                    }
                }
            });
        }

        private void postFailure(final q cause) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (running.remove(Request.this)) {
                        view.setImageDrawable(null);
                        if (listener != null) {
                            listener.a(cause);
                        }
                    }
                }
            });
        }
    }
}
