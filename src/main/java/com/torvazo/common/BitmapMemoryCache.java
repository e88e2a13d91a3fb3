/*
 * Keeps decoded thumbnails in memory in an LruCache keyed by string and weighed by bitmap bytes,
 * with each entry tagged with the ThumbSize it was made for. get hands back a drawable only when
 * the tag matches the requested size; any mismatch or empty entry is dropped. When an entry leaves
 * the cache, a RecyclableDrawable is marked as no longer cached and any other bitmap is given to
 * the bitmap pool. All public cache operations are synchronized on this object.
 */
package com.torvazo.common;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import com.torvazo.common.beans.CachedDrawable;
import com.torvazo.common.task.BitmapStore;
import com.torvazo.common.task.DrawableCache;
import com.torvazo.common.task.ThumbSize;

public class BitmapMemoryCache implements DrawableCache {

    private final static String LOG_TAG = BitmapMemoryCache.class.getName();

    private final LruCache<String, CachedDrawable> cache;
    private final BitmapStore store;

    public BitmapMemoryCache(int max, BitmapStore store) {
        // Because sizeOf returns byte counts, max is a byte budget, not an entry count; a 96×96
        // bitmap at 4 bytes per pixel weighs 36,864.
        cache = new LruCache<String, CachedDrawable>(max) {

            @Override
            protected void entryRemoved(boolean evicted, String key, CachedDrawable oldValue,
                                        CachedDrawable newValue) {
                onEvicted(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, CachedDrawable value) {
                return measure(key, value);
            }

            protected int measure(String key, CachedDrawable value) {
                return value.drawable.getBitmap().getByteCount();
            }

            // LruCache calls this for removals and replacements as well as evictions, and the
            // evicted flag is ignored, so every entry that leaves the cache goes through it.
            protected void onEvicted(boolean evicted, String key, CachedDrawable oldValue, CachedDrawable newValue) {
                if (oldValue.drawable instanceof RecyclableDrawable) {
                    ((RecyclableDrawable) oldValue.drawable).setInCache(false);
                } else {
                    BitmapUtils.addToPool(oldValue.drawable.getBitmap());
                }
            }

        };

        this.store = store;
    }

    @Override
    public BitmapStore getStore() {
        return store;
    }

    @Override
    public synchronized BitmapDrawable get(String key, ThumbSize type) {
        BitmapDrawable output;
        CachedDrawable entry = cache.get(key);

        // A size mismatch also removes the entry, so a later get for the other size misses as
        // well.
        if (entry == null || entry.drawable == null || entry.drawable.getBitmap() == null || entry.key != type) {
            //clear cache entry
            cache.remove(key);
            output = null;
        } else {
            output = entry.drawable;
        }

        return output;
    }

    @Override
    public synchronized void put(String key, ThumbSize type, BitmapDrawable drawable) {
        // Marked before insertion so the flag is already set while the entry is in the cache.
        if (drawable instanceof RecyclableDrawable) {
            ((RecyclableDrawable) drawable).setInCache(true);
        }
        cache.put(key, new CachedDrawable(type, drawable));
    }

    @Override
    public synchronized void clear() {
        // Each evicted entry passes through onEvicted, so pooled bitmaps and flags are updated for
        // all of them.
        cache.evictAll();
    }

}
