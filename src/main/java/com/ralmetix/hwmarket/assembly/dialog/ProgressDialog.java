/*
 * Blocking progress indicator: the constructor builds a transparent, non-cancelable dialog with a
 * message view, and the static show helpers create, label and display one in a single call. The
 * returned dialog has to be kept and dismissed by the caller.
 */
package com.ralmetix.hwmarket.assembly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;

/**
 * 进度对话框<br/>
 * A spinner with a message. Not cancelable unless the caller says so.
 */
public class ProgressDialog extends Dialog
{
    private TextView txtMessage;

    public ProgressDialog(Context context)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        View root = View.inflate(context, R.layout.dialog_progress, null);
        txtMessage = (TextView) root.findViewById(R.id.dialog_progress_txtMessage);
        setContentView(root);
        // The back key and outside touches no longer close it, so only dismiss() or a later
        // setCancelable(true) ends it.
        setCancelable(false);
    }

    /**
     * 设置提示信息
     */
    public void setMessage(CharSequence message)
    {
        txtMessage.setText(message);
    }

    /**
     * 创建并显示进度对话框
     *
     * @param context 上下文
     * @param message 提示信息
     * @return 已显示的对话框
     */
    public static ProgressDialog show(Context context, String message)
    {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    /**
     * 创建并显示进度对话框
     *
     * @param context  上下文
     * @param msgResId 提示信息资源id
     * @return 已显示的对话框
     */
    public static ProgressDialog show(Context context, int msgResId)
    {
        // The resource is resolved against the given context before delegating to the String
        // version.
        return show(context, context.getString(msgResId));
    }
}
