/*
 * An ImageView that clips its image to rounded corners or to an oval filling the view. The
 * background is not clipped, since View draws it before onDraw. The corner radius is fixed at 6dp
 * in pixels, and the roundedOval attribute switches to the oval; both shapes span the whole view,
 * padding included.
 */
package com.ralmetix.hwmarket.assembly.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralmetix.hwmarket.R;

/**
 * 圆角图片<br/>
 * Clips its picture to 6dp rounded corners or, with
 * roundedOval="true", to the oval that fills the view (avatars).
 */
public class RoundedImageView extends ImageView {

    /**
     * Path and rect are reused on every draw to avoid allocating in onDraw.
     */
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private float cornerRadius;
    private boolean oval;

    public RoundedImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        cornerRadius = 6 * context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
            // Defaults to false, and stays false for the code-only constructor.
            oval = typedArray.getBoolean(R.styleable.RoundedImageView_roundedOval, false);
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        // Built from the current size on every draw, so the clip follows size changes; a
        // non-square view gets an ellipse.
        rect.set(0, 0, getWidth(), getHeight());
        if (oval) {
            clipPath.addOval(rect, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        // Saving and restoring around super.onDraw limits the clip to the image, leaving later
        // drawing such as the foreground unclipped.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
