/*
 * A TextView that shows a whole-number count and hides itself with GONE, so it takes no layout
 * space, while the count is 0 or less. Every constructor runs init, which supplies the default
 * badge background only when the layout set none, centres the text and starts the count at 0, so a
 * new badge is hidden.
 */
package com.ralmetix.hwmarket.assembly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;

/**
 * 数字角标<br/>
 * Shows a count and hides itself while the count is 0 or less.
 */
public class BadageView extends TextView {

    private int num;

    public BadageView(Context context) {
        super(context);
        init();
    }

    public BadageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.widget_badge_bg);
        }
        setGravity(Gravity.CENTER);
        setNum(0);
    }

    /**
     * 设置数量，小于等于0时隐藏
     */
    public void setNum(int num) {
        this.num = num;
        // The text is set even for 0 or negative counts, so a later positive setNum needs nothing
        // more than the visibility change.
        setText(String.valueOf(num));
        setVisibility(num > 0 ? VISIBLE : GONE);
    }

    public int getNum() {
        return num;
    }
}
