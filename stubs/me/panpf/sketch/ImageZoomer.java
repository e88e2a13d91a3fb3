// Part of the stand-in for the Sketch image library (me.panpf.sketch), which is not served. The
// app reaches it as SketchImageView.getZoomer() and calls c() and a(int) by those minified names.
package me.panpf.sketch;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Places the image of a view through its image matrix: rotated, fitted inside the view and
 * centered, then zoomed by the user between 1x and MAX_SCALE and panned within its edges.
 */
public final class ImageZoomer {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView view;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private boolean enabled;
    private int rotation;
    /** The user's zoom over the fitted size. */
    private float scale = 1f;
    /** Offset of the image center from the view center, in view pixels. */
    private float panX, panY;

    ImageZoomer(ImageView view) {
        this.view = view;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(view.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomTo(scale * detector.getScaleFactor());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return ImageZoomer.this.view.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(scale > 1f ? 1f : DOUBLE_TAP_SCALE);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panX -= distanceX;
                panY -= distanceY;
                update();
                return true;
            }
        });
    }

    /** The rotation in degrees, from 0 to 359. */
    public int c() {
        return rotation;
    }

    /** Rotates the image to degrees (taken modulo 360) and fits it again at 1x. */
    public void a(int degrees) {
        rotation = ((degrees % 360) + 360) % 360;
        resetZoom();
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        resetZoom();
    }

    void resetZoom() {
        scale = 1f;
        panX = 0f;
        panY = 0f;
        update();
    }

    boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }
        // A second finger means a pinch: the pager must not take the gesture as a swipe.
        if (event.getPointerCount() > 1 && view.getParent() != null) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** True when the zoomed image can still move to show more of its side in direction. */
    boolean canPan(int direction) {
        RectF bounds = imageBounds();
        if (!enabled || bounds == null) {
            return false;
        }
        // Half a pixel of slack absorbs rounding when the image just fills the view.
        return direction < 0 ? bounds.left < -0.5f : bounds.right > view.getWidth() + 0.5f;
    }

    /** Builds the image matrix from the rotation, zoom and pan, keeping the pan within the edges. */
    void update() {
        Drawable drawable = view.getDrawable();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        matrix.reset();
        matrix.postTranslate(-drawable.getIntrinsicWidth() / 2f, -drawable.getIntrinsicHeight() / 2f);
        matrix.postRotate(rotation);
        RectF rotated = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rotated);
        float fit = Math.min(viewWidth / rotated.width(), viewHeight / rotated.height());
        float total = fit * scale;
        float maxPanX = Math.max(0f, (rotated.width() * total - viewWidth) / 2f);
        float maxPanY = Math.max(0f, (rotated.height() * total - viewHeight) / 2f);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
        matrix.postScale(total, total);
        matrix.postTranslate(viewWidth / 2f + panX, viewHeight / 2f + panY);
        view.setImageMatrix(matrix);
    }

    private void zoomTo(float newScale) {
        float clamped = Math.max(1f, Math.min(MAX_SCALE, newScale));
        // Zooms about the view center: the point shown there stays there.
        panX *= clamped / scale;
        panY *= clamped / scale;
        scale = clamped;
        update();
    }

    // The image's rectangle in view coordinates, or null before an image is placed.
    private RectF imageBounds() {
        Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return bounds;
    }
}
