/*
 * Helpers for Android image handling: encode a Bitmap to bytes, start the image picker, camera and
 * crop screens, and list image file paths known to the media store. The three launch methods each
 * build an Intent and start it for a result from the given Activity or support Fragment, so the
 * result arrives in that caller's onActivityResult with reqCode. cropImage takes the Uri a pick or
 * capture returned and writes the cropped image to savefile.
 */
package com.ralmetix.autoservice.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.text.TextUtils
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object ImageUtil {

    @JvmStatic
    fun bitmap2byteArray(bitmap: Bitmap?, format: Bitmap.CompressFormat?): ByteArray? {
        val bos = ByteArrayOutputStream()
        // Quality 100 asks for the best quality; PNG ignores this value. A null bitmap throws a
        // NullPointerException here.
        bitmap!!.compress(format, 100, bos)
        return bos.toByteArray()
    }

    @Throws(Throwable::class)
    @JvmStatic
    fun pickImage(handler: Any, reqCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        // Only Activity and support-library Fragment are accepted; any other object, including a
        // framework android.app.Fragment, throws.
        if (handler is Activity) {
            handler.startActivityForResult(intent, reqCode)
        } else if (handler is Fragment) {
            handler.startActivityForResult(intent, reqCode)
        } else {
            throw Exception("argument [handler] isn't activity or fragment")
        }
    }

    @Throws(Throwable::class)
    @JvmStatic
    fun takePhoto(handler: Any, reqCode: Int) {
        // No output extra is set, so the camera app decides where the picture goes and what it
        // returns.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (handler is Activity) {
            handler.startActivityForResult(intent, reqCode)
        } else if (handler is Fragment) {
            handler.startActivityForResult(intent, reqCode)
        } else {
            throw Exception("argument [handler] isn't activity or fragment")
        }
    }

    /**
     * 裁剪
     * @param handler 裁剪操作发起者(activity or fragment)
     * @param imgsizeX 最终产出图片的宽度,高度按宽高比计算
     * @param percentX 裁剪框宽高比的宽度部分,与percentY相同时为正方形
     * @param percentY 裁剪框宽高比的高度部分
     * @param uriWhere [uriWhere]为照片路径或者相册选择得到的结果路径
     * @param savefile 最终图片的输出路径
     * @param reqCode 结果返回码(当用户取消裁剪返回的码是RESULT_CANCELED)
     * @throws Exception
     */
    @Suppress("LocalVariableName")
    @JvmStatic
    @JvmOverloads
    fun cropImage(handler: Any,
                  imgsizeX: Int,
                  percentX: Int = 1,
                  percentY: Int = 1,
                  uriWhere: Uri,
                  savefile: File,
                  reqCode: Int) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uriWhere, "image/*")
        // 设置裁剪
        intent.putExtra("crop", "true")
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", percentX)
        intent.putExtra("aspectY", percentY)
        // outputX,outputY 是剪切的图片的宽高
        intent.putExtra("outputX", imgsizeX)
        // Height follows the aspect ratio with integer division, e.g. width 600 at 4:3 gives
        // 600*3/4 = 450. A percentX of 0 throws ArithmeticException before anything starts.
        intent.putExtra("outputY", imgsizeX * percentY / percentX)
        // 给uri赋裁剪后的路径
        intent.putExtra("output", Uri.fromFile(savefile))
        // 以Bitmap形式返回
        intent.putExtra("return-data", true)
        if (handler is Activity) {
            handler.startActivityForResult(intent, reqCode)
        } else if (handler is Fragment) {
            handler.startActivityForResult(intent, reqCode)
        } else {
            throw Exception("argument [handler] isn't activity or fragment")
        }
    }


    /**
     * @param context 上下文
     */
    @JvmStatic
    fun getAllImagesFromDevice(context: Context): List<String> {
        // DATA holds each image's file path, read per row below.
        var filed = MediaStore.Images.Media.DATA
        // External images are listed before internal ones, and a path present in both is added
        // twice.
        val uris = arrayOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI)
        val imgPaths = arrayListOf<String>()
        for (uri in uris) {
            val cursor = context
                    .contentResolver
                    .query(uri, null, null, null, null)
            while (cursor.moveToNext()) {
                val filename = cursor.getString(cursor.getColumnIndex(filed))
                // Skips rows with an empty path and rows whose file no longer exists on disk.
                if (!TextUtils.isEmpty(filename) && File(filename).exists()) {
                    imgPaths.add(filename)
                }
            }
            cursor.close()
        }
        return imgPaths
    }
}
