// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served; the app
// calls its minified member names (a(path) displays a file). A small working replacement: an
// ImageView that shows an image file decoded with BitmapFactory, zooms and rotates it.
package me.panpf.sketch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import me.panpf.sketch.i.h;

/**
 * An ImageView for an image file, with pinch and double-tap zoom (once setZoomEnabled(true)) and
 * rotation through getZoomer(). A click is reported as a single tap while zoom is enabled.
 */
public class SketchImageView extends ImageView {

    private final ImageZoomer zoomer;
    private h displayListener;

    public SketchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomer = new ImageZoomer(this);
    }

    public void setZoomEnabled(boolean enabled) {
        zoomer.setEnabled(enabled);
    }

    /** The listener of the displays started after this call. */
    public void setDisplayListener(h listener) {
        displayListener = listener;
    }

    public ImageZoomer getZoomer() {
        return zoomer;
    }

    /** Shows the image file at path. */
    public void a(String path) {
        Sketch.a(getContext()).a().e().start(this, path, displayListener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null while ImageView's constructor applies a src attribute.
        if (zoomer != null) {
            zoomer.resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        zoomer.update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return zoomer.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return zoomer.canPan(direction);
    }
}
