/*
 * Static view helpers: dismiss a dialog only while it is shown, look a resource up by name in the
 * app's own package with a fallback, and read a price shown in a TextView as a float.
 */
package com.ralmetix.hwmarket.assembly.utils.system;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;

/**
 * 视图相关的帮助方法
 */
public class ViewHelper {

    /**
     * 关闭对话框(对话框为null或未显示时不处理)
     */
    public static void letDialogDismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 根据资源名称获取资源ID, 例如 ("Usr.Login.Err.1817", "string")<br/>
     * 找不到时返回 R.string.System_Err_Server, 以便调用者的 getString 不会抛出异常
     */
    public static int getResourceId(Context context, String name, String type) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        // getIdentifier returns 0 for an unknown name; the fallback is always a string id,
        // whatever type was asked for.
        return id != 0 ? id : R.string.System_Err_Server;
    }

    /**
     * 读取金额文本(如 "￥12.50")的数值, 为空或无法解析时返回0
     */
    public static float getMoneyValueFromTextView(TextView textView) {
        // Strips the ￥ sign and outer spaces: "￥12.50" parses to 12.5, while "" or "12.50元" throw
        // and give 0.
        String text = textView.getText().toString().replace("￥", "").trim();
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
