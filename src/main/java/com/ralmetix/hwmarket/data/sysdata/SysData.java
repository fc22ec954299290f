/*
 * Holds app-wide static values: the head image crop size, one shared float-button layout params
 * instance, and cacheFolder. cacheFolder stays null until init runs, so init must be called before
 * anything reads it.
 */
package com.ralmetix.hwmarket.data.sysdata;

import android.content.Context;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;

/**
 * 系统数据信息类
 */
public class SysData {

    public static final int HEAD_IMG_CROP_SIZE = 90;// 头像裁切的尺寸

    public static String cacheFolder;// 缓存文件所在路径
    // 浮动按钮的布局参数
    public static WindowManager.LayoutParams floatLayoutParams = new WindowManager.LayoutParams();

    /**
     * 初始化静态数据
     */
    public static void init(Context context) {
        // 初始化文件存储路径
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            cacheFolder = Environment.getExternalStorageDirectory().getPath();
        } else {
            cacheFolder = "/mnt/sdcard/";
        }
        // Appended in either branch; for example, a storage root of /storage/emulated/0 gives
        // /storage/emulated/0/hwmarket/.
        cacheFolder += "/hwmarket/";
        // 创建文件夹
        File cacheFolderFile = new File(cacheFolder);
        // mkdirs also creates any missing parent folders.
        if (!cacheFolderFile.exists()) {
            cacheFolderFile.mkdirs();
        }
    }
}
