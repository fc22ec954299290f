/*
 * Small device helpers: read the screen's display metrics from a context's resources, which works
 * from a Service as well as an Activity, and open the phone dialer with a number filled in.
 */
package com.ralmetix.hwmarket.assembly.utils.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;

/**
 * 设备相关
 */
public class DeviceUtils {

    /**
     * 屏幕信息(也用于Service)
     */
    public static DisplayMetrics getScreenInfo(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * 屏幕宽度(像素)
     */
    public static int getScreenWidth(Context context) {
        return getScreenInfo(context).widthPixels;
    }

    /**
     * 打开拨号界面
     */
    public static void callPhone(Activity activity, String number) {
        // ACTION_DIAL only opens the dialer with the number shown; the user still has to place the
        // call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
