/*
 * A header bar that inflates its own layout into this RelativeLayout and keeps references to the
 * left icon, title and right icon views. init runs from every constructor: it applies a default
 * background only when none was set, then reads the title and right-icon attributes when the view
 * comes from XML. Callers then attach the left icon's click listener and may replace the title at
 * any time; the right icon gets no listener here.
 */
package com.ralmetix.hwmarket.assembly.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;

/**
 * 通用标题栏<br/>
 * Back icon on the left, title in the middle and an optional action icon on the right,
 * inflated from widget_generic_header. The title and the icons come from the
 * headerTitle and headerRightIcon attributes; the right icon shows only
 * when headerRightIcon is set.
 */
public class GenericHeaderView extends RelativeLayout {

    private ImageView imgIcoLeft;
    private TextView txtTitle;
    private ImageView imgIcoRight;

    public GenericHeaderView(Context context) {
        super(context);
        init(context, null);
    }

    public GenericHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GenericHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // inflate with this as root attaches the layout's views as children, so the findViewById
        // calls below search them.
        inflate(context, R.layout.widget_generic_header, this);
        imgIcoLeft = (ImageView) findViewById(R.id.header_generic_imgIcoLeft);
        txtTitle = (TextView) findViewById(R.id.header_generic_txtTitle);
        imgIcoRight = (ImageView) findViewById(R.id.header_generic_imgIcoRight);

        // Checked after inflating, so a background given in XML or by style wins over the default
        // colour.
        if (getBackground() == null) {
            setBackgroundResource(R.color.widget_header_bg);
        }

        // attrs is null for the code-only constructor, leaving the title and right icon as the
        // inflated layout defines them.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GenericHeaderView);

            String title = typedArray.getString(R.styleable.GenericHeaderView_headerTitle);
            if (title != null) {
                txtTitle.setText(title);
            }

            Drawable rightIcon = typedArray.getDrawable(R.styleable.GenericHeaderView_headerRightIcon);
            // Without the attribute the right icon keeps the visibility the layout gives it.
            if (rightIcon != null) {
                imgIcoRight.setImageDrawable(rightIcon);
                imgIcoRight.setVisibility(View.VISIBLE);
            }

            // recycle returns the TypedArray for reuse; it must not be read after this line.
            typedArray.recycle();
        }
    }

    /**
     * 设置左侧图标（返回）点击事件
     */
    public void setOnImageLeftClickListener(OnClickListener listener) {
        imgIcoLeft.setOnClickListener(listener);
    }

    /**
     * 设置标题
     */
    public void setTextTitle(String title) {
        txtTitle.setText(title);
    }
}
