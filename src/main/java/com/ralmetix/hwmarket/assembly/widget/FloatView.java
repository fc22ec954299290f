/*
 * A round bubble with white, centred text showing a running count, built in code only since its
 * one constructor takes no attributes. setNum either replaces the count or adds to it, and getNum
 * reads it back.
 */
package com.ralmetix.hwmarket.assembly.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;

/**
 * 购物车悬浮按钮<br/>
 * The round bubble FloatService puts on the window, showing the number of goods in the cart.
 * FloatService shows or hides it from getNum().
 */
public class FloatView extends TextView {

    private int num;

    public FloatView(Context context) {
        super(context);
        // 48dp converted to pixels by truncation, e.g. 144 px at density 3, is the minimum size in
        // both directions.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        setMinWidth(size);
        setMinHeight(size);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundResource(R.drawable.widget_float_bg);
        // num is still 0 here, so a new bubble shows 0.
        setText(String.valueOf(num));
    }

    /**
     * 设置数量
     *
     * @param num     数量，或 isReset 为 false 时的增量
     * @param money   金额（悬浮按钮只显示数量）
     * @param isReset true 时 num 为新的总数，否则累加
     */
    public void setNum(int num, float money, boolean isReset) {
        // With isReset false a negative num lowers the count: at 5, setNum(-2, m, false) gives 3.
        // money is never read.
        this.num = isReset ? num : this.num + num;
        setText(String.valueOf(this.num));
    }

    public int getNum() {
        return num;
    }
}
