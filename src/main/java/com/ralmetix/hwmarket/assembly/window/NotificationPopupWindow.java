/*
 * Shows a message in a full-width popup whose height follows its content, with a transparent
 * background and its own animation style, and can close itself after a delay. The message is set
 * at construction or later through setNotificationMessage. setAutoDismiss schedules a runnable two
 * seconds ahead that sends message 1 to the handler, which dismisses the popup only if it is still
 * showing.
 */
package com.ralmetix.hwmarket.assembly.window;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;

public class NotificationPopupWindow extends PopupWindow {

    private TextView txtNotificationMsg;

    public NotificationPopupWindow(Context context, String msg) {
        super(context);

        setBackgroundDrawable(new ColorDrawable(0x00000000));

        View rootView = View.inflate(context, R.layout.win_notification, null);
        txtNotificationMsg = (TextView) rootView.findViewById(R.id.txtNotificationMsg);
        txtNotificationMsg.setText(msg);

        setContentView(rootView);

        setAnimationStyle(R.style.NotificationWindowAnimationStyle);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setFocusable(true);
        setOutsideTouchable(false);
    }

    public NotificationPopupWindow(Context context) {
        this(context, "");
    }

    public void setNotificationMessage(String msg) {
        txtNotificationMsg.setText(msg);
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The isShowing check lets a timer that fires after a manual dismiss pass without
            // effect.
            if (msg.what == 1) {
                if (isShowing()) {
                    dismiss();
                }
            }
        }
    };

    /**
     * Passing false schedules nothing and does not cancel a pending dismiss from an earlier call;
     * each true call adds another timer.
     */
    public void setAutoDismiss(boolean isHide) {
        if (isHide) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(1);
                }
            }, SystemClock.uptimeMillis() + 2000);
        }
    }
}
