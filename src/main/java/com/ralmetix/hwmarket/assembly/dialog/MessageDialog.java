/*
 * Centered confirm dialog set up through chained setters that each return this, so a caller can
 * configure and show it in one expression. Both buttons share one click handler that first
 * dismisses, then picks the positive or negative callback by the clicked view's id. Callbacks are
 * optional; a button without one only closes the dialog. show() sizes the window each time it is
 * shown.
 */
package com.ralmetix.hwmarket.assembly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;

/**
 * 消息对话框<br/>
 * Optional caption, a message and a negative and a positive button. A button click
 * closes the dialog, then hands the clicked button (dialog_messagebox_txtCancel or
 * dialog_messagebox_txtOk) to the listener set for it.
 */
public class MessageDialog extends Dialog
{
    private TextView txtTitle;
    private TextView txtMessage;
    private TextView txtOk;
    private TextView txtCancel;

    private View.OnClickListener positiveListener;
    private View.OnClickListener negitiveListener;

    public MessageDialog(Context context)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        View root = View.inflate(context, R.layout.dialog_messagebox, null);
        txtTitle = (TextView) root.findViewById(R.id.dialog_messagebox_txtTitle);
        txtMessage = (TextView) root.findViewById(R.id.dialog_messagebox_txtMessage);
        txtOk = (TextView) root.findViewById(R.id.dialog_messagebox_txtOk);
        txtCancel = (TextView) root.findViewById(R.id.dialog_messagebox_txtCancel);
        setContentView(root);
        // listener is a field initializer, so it is already assigned when these calls run.
        txtOk.setOnClickListener(listener);
        txtCancel.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Closing comes first, so the dialog is already dismissed when the chosen callback
            // runs.
            if (isShowing())
            {
                dismiss();
            }
            // Only the two buttons use this handler, so any id other than OK means the cancel
            // button.
            View.OnClickListener target = v.getId() == R.id.dialog_messagebox_txtOk
                    ? positiveListener : negitiveListener;
            if (target != null)
            {
                target.onClick(v);
            }
        }
    };

    /**
     * 设置标题
     */
    public MessageDialog setCaption(int strId)
    {
        txtTitle.setText(strId);
        return this;
    }

    /**
     * 是否显示标题栏
     */
    public MessageDialog isShowTitleBar(boolean is)
    {
        // GONE rather than INVISIBLE, so a hidden title takes no space and the message moves up.
        txtTitle.setVisibility(is ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * 消息内容居中显示
     */
    public MessageDialog setMessageAlign2Center()
    {
        txtMessage.setGravity(Gravity.CENTER);
        return this;
    }

    public MessageDialog setMessageContent(String message)
    {
        txtMessage.setText(message);
        return this;
    }

    public MessageDialog setMessageContent(int strId)
    {
        txtMessage.setText(strId);
        return this;
    }

    /**
     * 设置取消按钮
     *
     * @param text     按钮文字
     * @param listener 点击事件，参数为按钮 dialog_messagebox_txtCancel
     */
    public MessageDialog setOnNegitiveButton(String text, View.OnClickListener listener)
    {
        txtCancel.setText(text);
        negitiveListener = listener;
        return this;
    }

    public MessageDialog setOnNegitiveButton(int strId, View.OnClickListener listener)
    {
        // The resource overloads resolve the text through the dialog's context and delegate to the
        // String versions.
        return setOnNegitiveButton(getContext().getString(strId), listener);
    }

    /**
     * 设置确定按钮
     *
     * @param text     按钮文字
     * @param listener 点击事件，参数为按钮 dialog_messagebox_txtOk
     */
    public MessageDialog setOnPositiveButton(String text, View.OnClickListener listener)
    {
        txtOk.setText(text);
        positiveListener = listener;
        return this;
    }

    public MessageDialog setOnPositiveButton(int strId, View.OnClickListener listener)
    {
        return setOnPositiveButton(getContext().getString(strId), listener);
    }

    @Override
    public void show()
    {
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Four fifths of the display width, multiplied before dividing so integer math keeps
        // precision; a 1080 pixel wide screen gives 864.
        lp.width = getContext().getResources().getDisplayMetrics().widthPixels * 4 / 5;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }
}
