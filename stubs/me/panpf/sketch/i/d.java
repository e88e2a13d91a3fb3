// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served; the app
// imports this enum by its minified name me.panpf.sketch.i.d.
package me.panpf.sketch.i;

/**
 * Why a display was cancelled.
 */
public enum d {
    /** All running displays were cancelled through Configuration.e().a(). */
    CANCELED
}
