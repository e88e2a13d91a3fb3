// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served. The
// app reaches it as Configuration.f() and calls a(boolean) and d() by those minified names.
package me.panpf.sketch;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Keeps decoded images, least recently used first out, within an eighth of the heap. It is off
 * until a(true).
 */
public final class MemoryCache {

    private final LruCache<String, Bitmap> bitmaps =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    private volatile boolean enabled;

    MemoryCache() {
    }

    /** Switches the cache on or off. */
    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    /** Empties the cache. */
    public void d() {
        bitmaps.evictAll();
    }

    Bitmap get(String key) {
        return enabled ? bitmaps.get(key) : null;
    }

    void put(String key, Bitmap bitmap) {
        if (enabled) {
            bitmaps.put(key, bitmap);
        }
    }
}
