/*
 * Shows a short toast from a string resource or from text, silently skipping a null context, a
 * resource id of 0 or null text.
 */
package com.ralmetix.hwmarket.assembly.utils.system;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast提示
 */
public class ToastUtils {

    public static void showGenericToast(Context context, int resId) {
        if (context != null && resId != 0) {
            // The resource is resolved here so the text overload applies the remaining null check.
            showGenericToast(context, context.getString(resId));
        }
    }

    public static void showGenericToast(Context context, String text) {
        if (context != null && text != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
