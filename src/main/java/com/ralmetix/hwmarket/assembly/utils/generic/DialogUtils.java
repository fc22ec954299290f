package com.ralmetix.hwmarket.assembly.utils.generic;

import android.content.Context;
import android.view.View;

import com.ralmetix.hwmarket.assembly.dialog.UpdateVersionDialog;
import com.ralmetix.hwmarket.data.entry.VersionUpgradeEntry;
import com.ralmetix.hwmarket.data.event.ApplicationExitEvent;

import de.greenrobot.event.EventBus;

/**
 * 对话框
 */
public class DialogUtils {

    /**
     * 版本升级对话框: 显示版本名称, 发布时间和升级描述<br/>
     * 必须更新(must == 1)时不能用返回键关闭, 点取消则退出应用
     */
    public static void showVersionUpgradeDialog(Context context, VersionUpgradeEntry entry) {
        UpdateVersionDialog dialog = new UpdateVersionDialog(context);
        dialog.setMessage(entry.name + "  " + entry.time + "\n" + entry.descript);
        if (entry.must == 1) {
            dialog.setCancelable(false);
            dialog.setOnDialogButtonClickListener(new UpdateVersionDialog.OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClick(View v) {
                    EventBus.getDefault().post(new ApplicationExitEvent());
                }
            });
        }
        dialog.show();
    }
}
