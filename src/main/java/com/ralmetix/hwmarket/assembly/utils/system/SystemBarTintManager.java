/*
 * Puts a coloured strip the height of the status bar at the top of an activity's decor view, so a
 * translucent status bar on API 19+ shows a chosen colour. The constructor finds an earlier strip
 * by its tag or adds a new hidden one; the enable and colour setters then act on that strip. Below
 * API 19 no strip exists and the setters do nothing.
 */
package com.ralmetix.hwmarket.assembly.utils.system;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 状态栏色带: 在半透明状态栏(API 19+)下方放置一个着色的View<br/>
 * 同一页面多次创建时复用同一个色带View
 */
public class SystemBarTintManager {
    /**
     * Tag that lets later managers on the same window find the existing strip instead of adding a
     * second one.
     */
    private static final String TAG_TINT_VIEW = "SystemBarTintManager.statusBarTintView";

    private Activity activity;
    private View statusBarTintView;

    public SystemBarTintManager(Activity activity) {
        this.activity = activity;
        // Below KitKat statusBarTintView stays null, which both setters check before touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        statusBarTintView = decorView.findViewWithTag(TAG_TINT_VIEW);
        if (statusBarTintView == null) {
            statusBarTintView = new View(activity);
            statusBarTintView.setTag(TAG_TINT_VIEW);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight());
            params.gravity = Gravity.TOP;
            statusBarTintView.setLayoutParams(params);
            // Starts hidden; setStatusBarTintEnabled(true) is what makes it show.
            statusBarTintView.setVisibility(View.GONE);
            decorView.addView(statusBarTintView);
        }
    }

    private int getStatusBarHeight() {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimen, giving a strip of height 0.
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        if (statusBarTintView != null) {
            statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setStatusBarTintResource(int colorRes) {
        if (statusBarTintView != null) {
            statusBarTintView.setBackgroundColor(activity.getResources().getColor(colorRes));
        }
    }
}
