// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served; the app
// imports this enum by its minified name me.panpf.sketch.i.w.
package me.panpf.sketch.i;

/**
 * Where a displayed image came from.
 */
public enum w {
    /** Taken from the memory cache. */
    MEMORY_CACHE,
    /** Decoded from the local file. */
    LOCAL
}
