/*
 * Bottom date picker dialog: the constructor inflates the picker, routes both buttons through one
 * internal listener and preloads a date, and callers read the choice with getSelectedDate. If a
 * button listener is registered, it alone handles both buttons and must dismiss the dialog itself;
 * without one, either button just closes it. The picker is the only state, so setCurrentCalendar
 * can be called again before or after show.
 */
package com.ralmetix.hwmarket.assembly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.ralmetix.hwmarket.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 日历对话框<br/>
 * A date picker sliding up from the bottom with a cancel (dialog_calendar_txtCancel) and
 * an OK (dialog_calendar_txtOk) button; both hand the dialog and the clicked button to the
 * {@link OnCalendarButtonClickListener}, which closes the dialog.
 */
public class CalendarDialog extends Dialog
{
    private DatePicker dpDate;
    private OnCalendarButtonClickListener onCalendarButtonClickListener;

    /**
     * 构造
     *
     * @param context                   上下文
     * @param windowAnimationResourceId 窗口动画样式，0 为无
     * @param calendar                  初始日期，null 为今天
     */
    public CalendarDialog(Context context, int windowAnimationResourceId, Calendar calendar)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        // Zero or a negative id keeps the window's default animation.
        if (windowAnimationResourceId > 0)
        {
            window.getAttributes().windowAnimations = windowAnimationResourceId;
        }
        View root = View.inflate(context, R.layout.dialog_calendar, null);
        dpDate = (DatePicker) root.findViewById(R.id.dialog_calendar_dpDate);
        // listener is a field initializer, and Java runs those before the rest of the constructor
        // body, so it is already assigned here.
        root.findViewById(R.id.dialog_calendar_txtOk).setOnClickListener(listener);
        root.findViewById(R.id.dialog_calendar_txtCancel).setOnClickListener(listener);
        setContentView(root);
        // With a null argument the picker starts on the current day.
        setCurrentCalendar(calendar != null ? calendar : Calendar.getInstance());
    }

    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (onCalendarButtonClickListener != null)
            {
                onCalendarButtonClickListener.onCalendarButtonClickListener(CalendarDialog.this, v);
            }
            else if (isShowing())
            {
                dismiss();
            }
        }
    };

    public void setOnCalendarButtonClickListener(OnCalendarButtonClickListener onCalendarButtonClickListener)
    {
        this.onCalendarButtonClickListener = onCalendarButtonClickListener;
    }

    /**
     * 设置当前显示的日期
     */
    public void setCurrentCalendar(Calendar calendar)
    {
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        dpDate.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 获取选中的日期
     */
    public Date getSelectedDate()
    {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the returned Date is midnight of the picked day in
        // the default time zone instead of carrying the current time of day.
        calendar.clear();
        calendar.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth());
        return calendar.getTime();
    }

    @Override
    public void show()
    {
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    /**
     * 日历对话框按钮点击事件
     */
    public interface OnCalendarButtonClickListener
    {
        /**
         * @param dialog 对话框
         * @param view   被点击的按钮
         */
        void onCalendarButtonClickListener(Dialog dialog, View view);
    }
}
