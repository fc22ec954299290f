/*
 * Reads this app's own versionCode from the package manager, returning 0 when the package lookup
 * fails.
 */
package com.ralmetix.hwmarket.assembly.utils.system;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用包信息
 */
public class ApkUtils {

    /**
     * 当前版本号, 读取失败时返回0
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
