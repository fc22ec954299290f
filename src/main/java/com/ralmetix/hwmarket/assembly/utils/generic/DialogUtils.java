/*
 * Builds the version upgrade flow: the dialog, an HTTP download of the new package into the cache
 * folder and the install hand-off are tied together so that download progress feeds the dialog,
 * the end of the download closes it, and closing it cancels the download. The download starts
 * before the dialog is shown.
 */
package com.ralmetix.hwmarket.assembly.utils.generic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.dialog.UpdateVersionDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.data.entry.VersionUpgradeEntry;
import com.ralmetix.hwmarket.data.event.ApplicationExitEvent;
import com.ralmetix.hwmarket.data.sysdata.SysData;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * 对话框
 */
public class DialogUtils {

    /**
     * 版本升级对话框: 显示版本名称, 发布时间和升级描述, 同时下载新版本, 下载完成后交给安装程序<br/>
     * 关闭对话框即停止下载; 必须更新(must == 1)时不能用返回键关闭, 点取消则退出应用
     */
    public static void showVersionUpgradeDialog(final Context context, VersionUpgradeEntry entry) {
        final UpdateVersionDialog dialog = new UpdateVersionDialog(context);
        dialog.setMessage(entry.name + "  " + entry.time + "\n" + entry.descript);
        if (entry.must == 1) {
            // Only a forced update changes these settings; other updates keep a cancelable dialog
            // and UpdateVersionDialog's own button behavior.
            dialog.setCancelable(false);
            dialog.setOnDialogButtonClickListener(new UpdateVersionDialog.OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClick(View v) {
                    EventBus.getDefault().post(new ApplicationExitEvent());
                }
            });
        }
        // Plain concatenation, so cacheFolder must end with a separator; a URL whose last segment
        // is app.apk is saved as cacheFolder followed by app.apk.
        String target = SysData.cacheFolder + Uri.parse(entry.url).getLastPathSegment();
        final HttpHandler<File> handler = new HttpUtils(NetworkUtils.NET_REQ_TIMEOUT)
                .configSoTimeout(NetworkUtils.NET_READ_TIMEOUT).download(entry.url, target, new RequestCallBack<File>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        dialog.setMaxProgress((int) total);
                        dialog.setProgress((int) current);
                        // formatFileSize turns the byte counts into short readable sizes such as
                        // 1.5 MB for the text beside the bar.
                        dialog.setProgressMessage(Formatter.formatFileSize(context, current),
                                Formatter.formatFileSize(context, total));
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(responseInfo.result), "application/vnd.android.package-archive");
                        // Needed because context may be any Context, and starting an Activity from
                        // a non-Activity context requires a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // Dismissing also runs the dismiss listener below, which cancels the
                        // handler of the finished download.
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
                        dialog.dismiss();
                    }
                });
        // Covers every way the dialog closes, back key included, so the download does not keep
        // running once the dialog is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                handler.cancel();
            }
        });
        dialog.show();
    }
}
