/*
 * Navigation shortcuts around startActivity, startActivityForResult and finish: the forward
 * overloads build an explicit Intent, copy optional extras and start the page, and the back
 * overloads set an optional result before finishing. abortExit is the last step of quitting and
 * only stops the floating service.
 */
package com.ralmetix.hwmarket.assembly.utils.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralmetix.hwmarket.assembly.service.FloatService;

/**
 * 页面跳转
 */
public class ActivityUtils {

    /**
     * 打开页面
     *
     * @param isFinish 打开后是否结束当前页面
     */
    public static void goForward(Activity activity, Class<?> cls, boolean isFinish) {
        goForward(activity, cls, null, isFinish);
    }

    /**
     * 带参数打开页面
     *
     * @param isFinish 打开后是否结束当前页面
     */
    public static void goForward(Activity activity, Class<?> cls, Bundle extras, boolean isFinish) {
        Intent intent = new Intent(activity, cls);
        // A null Bundle skips putExtras, so the target page simply sees no extras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
        if (isFinish) {
            activity.finish();
        }
    }

    /**
     * 打开页面并等待结果
     */
    public static void goForward(Activity activity, Class<?> cls, int requestCode) {
        goForward(activity, cls, requestCode, null);
    }

    /**
     * 带参数打开页面并等待结果
     */
    public static void goForward(Activity activity, Class<?> cls, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The result comes back to this activity's onActivityResult with the same requestCode; a
        // negative code asks for no result.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 返回(结束当前页面)
     */
    public static void goBack(Activity activity) {
        activity.finish();
    }

    /**
     * 设置结果码后返回
     */
    public static void goBack(Activity activity, int resultCode) {
        // The result has to be set before finish for the calling page to receive it.
        activity.setResult(resultCode);
        activity.finish();
    }

    /**
     * 设置结果码和数据后返回
     */
    public static void goBack(Activity activity, int resultCode, Intent data) {
        activity.setResult(resultCode, data);
        activity.finish();
    }

    /**
     * 退出应用: 各页面已由ApplicationExitEvent结束, 这里停止悬浮窗服务
     */
    public static void abortExit() {
        Context app = currentApplication();
        // Null when the reflective lookup fails, and then nothing is stopped.
        if (app != null) {
            app.stopService(new Intent(app, FloatService.class));
        }
    }

    // abortExit has no Context argument, so the running application is taken from the framework.
    private static Context currentApplication() {
        try {
            // A static no-argument method, so invoke takes null as the receiver and the returned
            // Application is cast to Context.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
