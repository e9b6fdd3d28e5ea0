/*
 * Draws the drawable through two matrices. baseMatrix fits it into the padded view, zoomMatrix
 * holds the user's zoom and pan, and their product becomes the image matrix. Pinches and double
 * taps go to zoomBy and drags become translations. Every change passes through applyMatrix, which
 * recentres the image or pulls its edges back before it is drawn. resetZoom rebuilds the fit and
 * drops the zoom when the drawable or the view size changes.
 */
package com.midavel.android.touchimageview_gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted into the view, with pinch and double-tap zoom and panning while zoomed. While
 * not zoomed (and when a zoomed image reaches its edge) canScrollHorizontally is false, so a
 * ViewPager around it takes horizontal swipes.
 */
public class TouchImageView extends ImageView {
    /**
     * Upper bound of the zoomMatrix scale in zoomBy; the lower bound is 1, the plain fit.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /** Fits the drawable into the view, centred. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan, applied after baseMatrix. */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Scratch for baseMatrix followed by zoomMatrix, rebuilt by computeContentRect and
     * applyMatrix.
     */
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    /**
     * The drawable's bounds after baseMatrix and zoomMatrix, that is, where the image currently
     * lies in the padded content area.
     */
    private final RectF contentRect = new RectF();

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the ImageView draw with setImageMatrix instead of its own
        // scaling.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so zoomBy multiplies the
                // current zoom by it.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector go on to report scrolls and double
                // taps for this gesture.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    resetZoom();
                } else {
                    // From scale 1 this zooms to 2.5 around the tapped point; a second double tap
                    // returns to the fit.
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isZoomed()) {
                    // Drags at the plain fit are not used, so the image does not pan there.
                    return false;
                }
                // The distances are the previous position minus the current one, so they are
                // negated to move the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also reached from the super constructor, before the fields exist.
        if (zoomMatrix != null) {
            resetZoom();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Only a pinch keeps the pager out; panning relies on canScrollHorizontally.
        if ((scaleDetector.isInProgress() || event.getPointerCount() > 1) && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        computeContentRect();
        // The 0.5 px slack ignores rounding. Example: zoomed content spanning -300..1700 in a 1080
        // px view can scroll both ways; at -920..1080 only the negative direction is possible.
        return direction < 0 ? contentRect.left < -0.5f : contentRect.right > getWidth() + 0.5f;
    }

    private boolean isZoomed() {
        zoomMatrix.getValues(matrixValues);
        // The 1.01 margin treats a scale left just above 1 by float rounding as not zoomed.
        return matrixValues[Matrix.MSCALE_X] > 1.01f;
    }

    private void resetZoom() {
        zoomMatrix.reset();
        final Drawable drawable = getDrawable();
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Multiplies the zoom by factor around the focus, keeping it within 1..MAX_ZOOM. */
    private void zoomBy(float factor, float focusX, float focusY) {
        zoomMatrix.getValues(matrixValues);
        final float current = matrixValues[Matrix.MSCALE_X];
        // Example: current 3 and factor 2 give a target of 4 (the cap) and an applied step of 4/3.
        final float target = Math.max(1f, Math.min(MAX_ZOOM, current * factor));
        final float applied = target / current;
        zoomMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
    }

    private void computeContentRect() {
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            contentRect.setEmpty();
            return;
        }
        contentRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        drawMatrix.mapRect(contentRect);
    }

    /** Keeps the image centred when smaller than the view and its edges outside the view when larger. */
    private void applyMatrix() {
        computeContentRect();
        if (!contentRect.isEmpty()) {
            final float width = getWidth() - getPaddingLeft() - getPaddingRight();
            final float height = getHeight() - getPaddingTop() - getPaddingBottom();
            // The correction is posted onto zoomMatrix itself, so later zoom and pan steps start
            // from the corrected position.
            zoomMatrix.postTranslate(correction(contentRect.left, contentRect.right, width),
                    correction(contentRect.top, contentRect.bottom, height));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Returns the shift for one axis. Example with viewSize 1000: content 100..500 moves by 200 to
     * be centred at 300..700; content 20..2020 moves by -20 so its start meets the edge; content
     * -1500..500 moves by 500.
     */
    private static float correction(float start, float end, float viewSize) {
        final float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
