/*
 * An ImageView that drives its own image matrix for pinch zoom, drag and double-tap zoom.
 * resetMatrix fits the drawable into the padded view area and centres it, recording that scale as
 * baseScale; it reruns whenever the drawable, the view size or the original-size flag changes,
 * discarding any zoom. Gestures post scales and translations onto the same matrix, limited to
 * baseScale through four times baseScale, and each change ends in fixTranslation so the picture
 * stays centred or fills to its edges.
 */
package com.ralmetix.hwmarket.assembly.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 可缩放图片<br/>
 * Pinch to zoom, drag while zoomed, double tap to zoom in or back out. The picture starts
 * centred and fitted into the view; with setZoomToOriginalSize(true) a picture smaller than
 * the view starts at its original size instead of being enlarged. Works with
 * ScaleType.MATRIX.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper zoom limit as a multiple of baseScale, not of the image's original size.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * Factor a double tap applies from the fitted scale; zoomBy still clamps the result to
     * MAX_ZOOM.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array for Matrix.getValues, reused instead of allocating on every touch event.
     */
    private final float[] values = new float[9];
    private final RectF bounds = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private boolean zoomToOriginalSize;
    /**
     * Scale at which the picture fits, and also the lowest zoom allowed. Stays 1 until resetMatrix
     * has both a drawable and a size.
     */
    private float baseScale = 1f;
    /**
     * Last pointer position, used to turn each MOVE into a delta.
     */
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The image matrix only takes effect with ScaleType.MATRIX, so another scale type set
        // later would hide the zoom.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1% margin absorbs float error, so a picture back at baseScale counts as not
                // zoomed. Zoomed: reset to fit; at fit: zoom 2.5 times around the tap.
                if (getCurrentScale() > baseScale * 1.01f) {
                    resetMatrix();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    /**
     * 是否以原始大小显示（小图不放大）
     */
    public void setZoomToOriginalSize(boolean zoomToOriginalSize) {
        this.zoomToOriginalSize = zoomToOriginalSize;
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The scale detector sees the event first, so isInProgress below already reflects it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger and outside a pinch; lastX and lastY are updated
                // either way, so the next drag starts from the current position without a jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    fixTranslation();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen continues the drag from where it is
                int index = event.getActionIndex() == 0 ? 1 : 0;
                // With two fingers down, the finger that stays is at index 1 when index 0 lifts,
                // and at index 0 otherwise.
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }

        // while zoomed in, keep a pager parent from taking the drag
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(getCurrentScale() > baseScale * 1.01f);
        }
        // super.onTouchEvent is not called on this path, so click and long-click listeners on this
        // view do not fire while a drawable is set.
        return true;
    }

    private void resetMatrix() {
        Drawable drawable = getDrawable();
        // called from the ImageView constructor before init
        if (drawable == null || scaleDetector == null) {
            return;
        }
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        // Before layout the size is 0, and some drawables report -1 as intrinsic size; either case
        // leaves the matrix as it was.
        if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        // Fit scale: a 1000×500 picture in a 500×500 area gives min(0.5, 1.0) = 0.5, shown at
        // 500×250.
        float scale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        // Only enlarging is prevented: a 200×100 picture in that area keeps 1.0 instead of 2.5.
        if (zoomToOriginalSize && scale > 1f) {
            scale = 1f;
        }
        baseScale = scale;
        matrix.setScale(scale, scale);
        // Centres the scaled picture: for the 1000×500 example the offsets are (500 - 500) / 2 = 0
        // and (500 - 250) / 2 = 125. Padding is not in the matrix; ImageView applies it when
        // drawing.
        matrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float current = getCurrentScale();
        // Clamps the resulting scale to baseScale through 4 × baseScale: at base 0.5, current 1.8
        // and factor 1.25, the target 2.25 becomes 2.0, so realFactor is 2.0 / 1.8 ≈ 1.11.
        float target = Math.max(baseScale, Math.min(current * factor, baseScale * MAX_ZOOM));
        float realFactor = target / current;
        // Scaling about the focus point keeps the spot between the fingers or under the tap in
        // place.
        matrix.postScale(realFactor, realFactor, focusX, focusY);
        fixTranslation();
    }

    /** keeps the picture on screen: centred where it is smaller than the view, edge to edge where larger */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Maps the drawable's own rectangle through the matrix to find where it sits in view
        // coordinates.
        bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(getFixDelta(bounds.left, bounds.right, viewWidth),
                getFixDelta(bounds.top, bounds.bottom, viewHeight));
        setImageMatrix(matrix);
    }

    /**
     * Shift along one axis: centre the picture when it fits, otherwise close any gap at the start
     * or end edge.
     */
    private float getFixDelta(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            // Example: a picture 250 wide starting at 40 in a 500 view moves by (500 - 250) / 2 -
            // 40 = 85, to start at 125.
            return (viewSize - size) / 2f - start;
        }
        // Wider than the view but leaving a gap at the start: move it back to 0.
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            // Gap at the end: an end at 450 in a 500 view shifts by 50.
            return viewSize - end;
        }
        return 0;
    }

    private float getCurrentScale() {
        matrix.getValues(values);
        // Reads the X scale only, since all scaling here is uniform and there is no rotation.
        return values[Matrix.MSCALE_X];
    }
}
