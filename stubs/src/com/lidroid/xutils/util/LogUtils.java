// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers.
package com.lidroid.xutils.util;

import android.util.Log;

/** Logs through android.util.Log. */
public class LogUtils {
    /**
     * Every message goes under this one tag, whereas the library's LogUtils builds its tag from
     * the calling class, method and line.
     */
    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    public static void i(String content) {
        Log.i(TAG, content);
    }

    public static void e(String content) {
        Log.e(TAG, content);
    }
}
