package com.ralmetix.hwmarket.assembly.utils.generic;

import android.content.Context;

import com.ralmetix.hwmarket.assembly.dialog.UpdateVersionDialog;
import com.ralmetix.hwmarket.data.entry.VersionUpgradeEntry;

/**
 * 对话框
 */
public class DialogUtils {

    /**
     * 版本升级对话框: 显示版本名称, 发布时间和升级描述
     */
    public static void showVersionUpgradeDialog(Context context, VersionUpgradeEntry entry) {
        UpdateVersionDialog dialog = new UpdateVersionDialog(context);
        dialog.setMessage(entry.name + "  " + entry.time + "\n" + entry.descript);
        dialog.show();
    }
}
