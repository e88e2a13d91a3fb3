// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served; the app
// imports this interface by its minified name me.panpf.sketch.i.h.
package me.panpf.sketch.i;

import android.graphics.drawable.Drawable;

/**
 * Listens to the display of an image in a SketchImageView. Every method is called on the main
 * thread, and after a() exactly one of the others follows.
 */
public interface h {

    /** The display started. */
    void a();

    /** The image is shown as drawable; loadFrom tells where it came from, size its full size. */
    void a(Drawable drawable, w loadFrom, me.panpf.sketch.c.i size);

    /** The image could not be shown. */
    void a(q failedCause);

    /** The display was cancelled before it finished. */
    void a(d canceledCause);
}
