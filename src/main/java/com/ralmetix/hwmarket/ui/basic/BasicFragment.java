/*
 * Base fragment that inflates its layout from a @FragmentInject annotation, injects its views and
 * then hands the root view to initArguments. It also runs a head-image flow. showActionSheetDialog
 * starts the camera or the gallery with request codes. onActivityResult sends each result to
 * PickImageUtil, whose callback stores the chosen path. When the crop result arrives, the existing
 * file is passed to onExcuteHeaderHandle for subclasses. pickImageUtil is only created in
 * onActivityCreated, so results depend on that having run. postActionSheetData is a second version
 * of the pick-and-crop steps that works on one fixed cache file.
 */
package com.ralmetix.hwmarket.ui.basic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetix.autoservice.util.PickImageUtil;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.FragmentInject;
import com.ralmetix.hwmarket.assembly.dialog.ActionSheetDialog;
import com.ralmetix.autoservice.util.FileUtil;
import com.ralmetix.autoservice.util.ImageUtil;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.data.constant.ReqCode;
import com.ralmetix.hwmarket.data.constant.SystemConst;
import com.ralmetix.hwmarket.data.sysdata.SysData;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class BasicFragment extends Fragment {
    protected Activity context;
    /**
     * Holds the last image path, or the empty string when the pick failed.
     */
    private String headImagePath = "";
    private PickImageUtil pickImageUtil;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here so that onCreateView, onActivityCreated and the dialogs have the activity
        // before they run.
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = null;
        // Without the annotation, the fragment logs an error and returns a null view, and
        // initArguments is never called.
        FragmentInject inject = getClass().getAnnotation(FragmentInject.class);
        if (inject != null) {
            // Inflating with a null parent means the root's layout_ attributes in the XML are not
            // applied against the container.
            rootView = inflater.inflate(inject.value(), null);
            ViewUtils.inject(this, rootView);
            initArguments(rootView);
        } else {
            LogUtils.e("Fragment类未加载视图映射Annotation - FragmentInject");
        }
        return rootView;
    }

    /**
     * 供子类重写初始化参数
     */
    public void initArguments(View rootView) { }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback clears the path on failure and keeps the filename on success. It returns
        // null for Kotlin's Unit because it is called as a Kotlin function.
        pickImageUtil = new PickImageUtil(context, this, new Function2<Boolean, String, Unit>() {
            @Override
            public Unit invoke(Boolean isSuccessful, String filename) {
                headImagePath = !isSuccessful ? "" : filename;
                return null;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ReqCode.REQCODE_FOR_TAKEPHOTO:// 拍照选图处理
                    pickImageUtil.fetchHeadImageFromCamera(data);
                    break;
                case ReqCode.REQCODE_FOR_PICKIMAGE:// 从图库中获取
                    pickImageUtil.fetchHeadImageFromPhotos(data);
                    break;
                case ReqCode.REQCODE_FOR_CROPIMAGE:
                    // The crop step reads the path from pickImageUtil, not from the callback, and
                    // overwrites whatever the callback stored.
                    headImagePath = pickImageUtil.getFileName();
                    File headFile = new File(headImagePath);
                    // The subclass hook only runs for a non-empty path that points to an existing
                    // file.
                    if (!TextUtils.isEmpty(headImagePath) && headFile.exists())
                        onExcuteHeaderHandle(new File(headImagePath));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * action sheet 回调，激活触发拍照或选取图库动作
     */
    protected void showActionSheetDialog() {
        // The dialog is final so the click listeners below can dismiss it before launching the
        // camera or the gallery.
        final ActionSheetDialog dialog = new ActionSheetDialog(context);
        dialog.setOnTakePhotoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Any error while starting the camera is printed and swallowed; the dialog is
                // already closed by then.
                try { ImageUtil.takePhoto(BasicFragment.this, ReqCode.REQCODE_FOR_TAKEPHOTO); } catch (Throwable e) { e.printStackTrace(); }
            }
        });
        dialog.setOnPickFromPhotosListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                try { ImageUtil.pickImage(BasicFragment.this, ReqCode.REQCODE_FOR_PICKIMAGE); } catch (Throwable e) { e.printStackTrace(); }
            }
        });
        dialog.show();
    }

    /**
     * 拍照选取/本地图裁剪
     */
    private void postActionSheetData(int flag, Intent data) {
        // Every result goes to the single file header.jpg in the cache folder, so each pick
        // replaces the previous one.
        String headerFileName = SysData.cacheFolder + "header.jpg";
        File headerFile = new File(headerFileName);
        File headerFileParent = headerFile.getParentFile();
        // 本地缓存目录不存在时自动创建,若目录不存在且无法创建,直接终止图片传送
        if (!headerFileParent.isDirectory() && !headerFileParent.mkdirs()) {
            ToastUtils.showGenericToast(context, "不能创建缓存目录,操作失败!");
        } else {
            if (flag == ReqCode.REQCODE_FOR_TAKEPHOTO) {
                Bitmap headBmp;
                // The camera returns a bitmap in the "data" extra. It is saved as PNG bytes into
                // header.jpg, and the crop is started with that same file as both input and
                // output. The return skips the error toast, which is shown when the extra is
                // missing or saving fails.
                if (data != null && (headBmp = data.getParcelableExtra("data")) != null) {
                    try {
                        FileUtil.saveFile(headerFileName, ImageUtil.bitmap2byteArray(headBmp, Bitmap.CompressFormat.PNG));
                        ImageUtil.cropImage(this, SystemConst.CROP_IMAGE_SIZE, Uri.fromFile(headerFile), headerFile, ReqCode.REQCODE_FOR_CROPIMAGE);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ToastUtils.showGenericToast(
                        context, getString(R.string.Usr_InfoEdit_Err_FetchHeadFile));

            } else if (flag == ReqCode.REQCODE_FOR_PICKIMAGE) {
                String intentData = data.getDataString();
                if (!TextUtils.isEmpty(intentData) && intentData.toLowerCase().startsWith("file:///")) {
                    String filename = intentData.replaceFirst("file://", "");
                    ImageUtil.cropImage(this, SystemConst.CROP_IMAGE_SIZE, Uri.fromFile(new File(filename)), headerFile, ReqCode.REQCODE_FOR_CROPIMAGE);
                } else {
                    ContentResolver resolver = context.getContentResolver();
                    // Other URIs are turned into a file path through MediaStore's DATA column,
                    // which is column 0 here.
                    Cursor cursor = resolver.query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String bmpPath = cursor.getString(0);
                        File tmpHeadfile = new File(bmpPath);
                        if (tmpHeadfile.exists()) {
                            // The cursor is closed on both the success path and the fall-through
                            // path before the error toast.
                            cursor.close();
                            ImageUtil.cropImage(this, SystemConst.CROP_IMAGE_SIZE, Uri.fromFile(tmpHeadfile), headerFile, ReqCode.REQCODE_FOR_CROPIMAGE);
                            return;
                        }
                        cursor.close();
                    }

                    ToastUtils.showGenericToast(context, getString(R.string.Usr_InfoEdit_Err_FetchHeadFile));
                }
            } else if (flag == ReqCode.REQCODE_FOR_CROPIMAGE) {
                // After cropping, the fixed header file is handed to the subclass hook, or a crop
                // error toast is shown if the file is missing.
                if (headerFile.exists())
                    onExcuteHeaderHandle(headerFile);
                else
                    ToastUtils.showGenericToast(context, getString(R.string.Usr_InfoEdit_Err_CropHeadFile));
            }
        }
    }

    /**
     * 头像裁剪完毕后回调参数，供子类重载
     */
    protected void onExcuteHeaderHandle(File file) { }

}
