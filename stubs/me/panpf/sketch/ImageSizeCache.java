// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served. The
// app reaches it as Configuration.d() and calls a(boolean) and b() by those minified names.
package me.panpf.sketch;

import android.support.v4.util.LruCache;

import me.panpf.sketch.c.i;

/**
 * Keeps the pixel sizes read from image file headers, so a display decodes a header once. It is
 * off until a(true).
 */
public final class ImageSizeCache {

    private final LruCache<String, i> sizes = new LruCache<>(256);
    private volatile boolean enabled;

    ImageSizeCache() {
    }

    /** Switches the cache on or off. */
    public void a(boolean enabled) {
        this.enabled = enabled;
    }

    /** Empties the cache. */
    public void b() {
        sizes.evictAll();
    }

    i get(String key) {
        return enabled ? sizes.get(key) : null;
    }

    void put(String key, i size) {
        if (enabled) {
            sizes.put(key, size);
        }
    }
}
