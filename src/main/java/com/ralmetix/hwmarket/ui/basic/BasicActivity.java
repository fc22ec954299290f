/*
 * Base screen for the app's activities. onCreate injects views and makes the status bar
 * translucent on KitKat and later, then tints it with a color that subclasses can override. It
 * registers the activity on the EventBus, and onDestroy unregisters it, so an ApplicationExitEvent
 * can close every live screen built on this class. The back key is handled by reading a
 * @BackAction annotation on the concrete subclass.
 */
package com.ralmetix.hwmarket.ui.basic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.utils.system.SystemBarTintManager;
import com.ralmetix.hwmarket.data.event.ApplicationExitEvent;
import com.lidroid.xutils.ViewUtils;

import de.greenrobot.event.EventBus;

public class BasicActivity extends FragmentActivity {
    protected Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // xUtils sets the content view from a @ContentView annotation and fills @ViewInject
        // fields, so subclasses can use their views as soon as super.onCreate returns.
        ViewUtils.inject(this);

        // FLAG_TRANSLUCENT_STATUS only exists from API 19, so older devices skip the translucent
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }

        if (isStatusBarTintEnabled()) {
            setStatusBarTintResource(getStatusBarTintResource());
        }

        // This field and getContext() both return this activity, so subclasses can use either.
        context = this;
        // Registering here is what delivers onEventMainThread; it must stay paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * 是否启用状态栏色带
     */
    protected boolean isStatusBarTintEnabled() {
        return true;
    }

    /**
     * 获取状态栏色带颜色,子类重写可修改色带颜色
     */
    @ColorRes
    protected int getStatusBarTintResource() {
        return R.color.blue;
    }

    /**
     * 设置状态栏色带颜色
     */
    protected void setStatusBarTintResource(@ColorRes int colorId) {
        // create our manager instance after the content view is set
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(colorId);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Only the translucent-status bit is set or cleared; the other window flags are kept.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    protected Activity getContext() {
        return this;
    }

    /**
     * EventBus calls this on the main thread for each posted ApplicationExitEvent, so one post
     * finishes every registered subclass instance.
     */
    public void onEventMainThread(ApplicationExitEvent event) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is taken over only when the subclass carries @BackAction with isControlBack
        // true: it finishes with the annotation's enter and exit animations and consumes the
        // event. Every other key and case falls through to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK) {
            BackAction backAction = getClass().getAnnotation(BackAction.class);
            if (backAction != null && backAction.isControlBack()) {
                finish();
                overridePendingTransition(backAction.enterAnim(),
                        backAction.exitAnim());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the bus from holding on to, or delivering to,
        // a finished activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
