/*
 * Shows a title-less download-progress dialog with a single cancel button. Its progress bar and
 * tip text are driven from outside through setMaxProgress, setProgress and the message setters.
 * The constructor inflates and injects the views and fixes the target width once, and show applies
 * that width each time the dialog appears. Tapping cancel dismisses the dialog and then passes the
 * click to the registered OnDialogButtonClickListener, if one is set.
 */
package com.ralmetix.hwmarket.assembly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.utils.system.DensityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class UpdateVersionDialog extends Dialog
{
    private Window window;
    private Context context;
    /**
     * Computed once in the constructor from the screen width at that moment, and reused by every
     * later call to show.
     */
    private int dialogWidth = 0;
    @ViewInject(R.id.dialog_updateVersion_progressBar)
    private ProgressBar progressBar;
    @ViewInject(R.id.dialog_updateVersion_txtProgressTip)
    private TextView txtProgressTip;

    public UpdateVersionDialog(Context context)
    {
        super(context);
        this.context = context;
        // Must run before setContentView below, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));

        View root = View.inflate(context, R.layout.dialog_update_software, null);
        ViewUtils.inject(this, root);
        setContentView(root);
        DisplayMetrics displayMetrics = DeviceUtils.getScreenInfo(context);
        // The width is the screen width minus DensityUtils.dp2px(context, 10). For example, a
        // 720-pixel screen and a result of 20 give a window 700 pixels wide.
        dialogWidth = displayMetrics.widthPixels - DensityUtils.dp2px(context, 10);
    }

    @OnClick(R.id.dialog_updateVersion_txtCancel)
    public void onViewClick(View v)
    {
        if (isShowing())
        {
            dismiss();
        }

        switch (v.getId())
        {
            case R.id.dialog_updateVersion_txtCancel:
                if (listener != null)
                {
                    listener.onDialogButtonClick(v);
                }
                break;
        }
    }

    public void setMessage(CharSequence message)
    {
        txtProgressTip.setText(message);
    }

    public void setProgressMessage(CharSequence bytesReaded, CharSequence contentLength)
    {
        // The format string receives contentLength as its first argument and bytesReaded as its
        // second, so its placeholders must follow that order.
        txtProgressTip.setText(context.getString(R.string.UpdateVersion_Downloading, contentLength,
                bytesReaded));
    }

    /**
     * Optional. When it is null, cancel only dismisses the dialog.
     */
    private OnDialogButtonClickListener listener;

    public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener)
    {
        this.listener = listener;
    }

    public void setMaxProgress(int progress)
    {
        progressBar.setMax(progress);
    }

    public void setProgress(int progress)
    {
        progressBar.setProgress(progress);
    }

    @Override
    public void show()
    {
        super.show();
        // The width is applied after super.show, so it is written onto the window attributes of
        // the dialog that is already showing.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = dialogWidth;
        window.setAttributes(lp);
    }


    public interface OnDialogButtonClickListener
    {
        /**
         * 对话框按钮点击时调用
         *
         * @param v 按钮视图
         */
        void onDialogButtonClick(View v);
    }



}
