// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served; the app
// imports this enum by its minified name me.panpf.sketch.i.q.
package me.panpf.sketch.i;

/**
 * Why a display failed.
 */
public enum q {
    /** The file does not exist or can't be read. */
    NOT_FOUND,
    /** The file holds no image the platform can decode, or memory ran out. */
    DECODE_ERROR
}
