// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served; the app
// imports this class by its minified name me.panpf.sketch.c.i.
package me.panpf.sketch.c;

/**
 * The size in pixels of an image as its file stores it, before any down-sampling; the display
 * listener receives it with a completed display.
 */
public final class i {

    public final int width;
    public final int height;

    public i(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
