// Stands in for PhotoView (com.github.chrisbanes.photoview.PhotoView): an ImageView that shows its drawable fitted
// and centred, zooms by pinch (1x..3x) or double tap, pans while zoomed, and reports single taps.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private static final float MAX_SCALE = 3f, DOUBLE_TAP_SCALE = 2.5f;
    private final Matrix base = new Matrix(), user = new Matrix(), drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnViewTapListener viewTapListener;
    private OnPhotoTapListener photoTapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float s = Math.max(1f, Math.min(MAX_SCALE, scale() * d.getScaleFactor())) / scale();
                user.postScale(s, s, d.getFocusX(), d.getFocusY());
                update();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Panning stops as soon as the finger lifts in this stub, while PhotoView also flings
            // a zoomed photo on with momentum.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                user.postTranslate(-dx, -dy);
                update();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap jumps straight between 1x and 2.5x in this stub, while PhotoView
                // animates the zoom and steps through its minimum, medium and maximum scales (1x,
                // 1.75x and 3x by default).
                float s = (scale() > 1.01f ? 1f : DOUBLE_TAP_SCALE) / scale();
                user.postScale(s, s, e.getX(), e.getY());
                update();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) viewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                RectF r = displayRect();
                if (r != null && r.contains(e.getX(), e.getY()) && photoTapListener != null) {
                    photoTapListener.onPhotoTap(PhotoView.this, (e.getX() - r.left) / r.width(), (e.getY() - r.top) / r.height());
                }
                return true;
            }
        });
        reset();
    }

    public void setOnViewTapListener(OnViewTapListener listener) { viewTapListener = listener; }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) { photoTapListener = listener; }

    /** Scaling is done here; the scale type stays MATRIX. */
    @Override
    public void setScaleType(ScaleType scaleType) {}

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (user != null) reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    private float scale() {
        user.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF displayRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(r);
        return r;
    }

    /** Fits the drawable into the view, centred, at 1x. */
    private void reset() {
        Drawable d = getDrawable();
        base.reset();
        user.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        update();
    }

    /** Applies base + user matrices, keeping the photo centred when smaller than the view and its edges at the view's. */
    private void update() {
        drawMatrix.set(base);
        drawMatrix.postConcat(user);
        RectF r = displayRect();
        if (r != null) {
            float dx = fit(r.left, r.right, getWidth()), dy = fit(r.top, r.bottom, getHeight());
            user.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    private static float fit(float start, float end, int size) {
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        return end < size ? size - end : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed past 1x, this stub keeps the parent from intercepting even at the photo's
        // edge, while PhotoView by default lets the parent take the drag once the photo is panned
        // to an edge.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(scale() > 1.01f);
        return true;
    }
}
