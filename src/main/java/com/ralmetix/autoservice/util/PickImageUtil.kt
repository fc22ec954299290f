/*
 * Turns a gallery pick or a camera capture into a local image file, then starts a crop of that
 * file. Each fetch method works on a background thread and posts its outcome to MessageHandler,
 * which runs on the thread whose Looper was current when this object was built. The handler picks
 * the crop output path, starts the crop through ImageUtil and reports a success flag and that path
 * through funResult. Crop settings are read only when a message is handled, so configCropSize must
 * run before a fetch finishes.
 */
package com.ralmetix.autoservice.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.text.TextUtils

import com.ralmetix.hwmarket.R
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils
import com.ralmetix.hwmarket.data.constant.ReqCode
import com.ralmetix.hwmarket.data.sysdata.SysData

import java.io.File
import java.util.UUID

class PickImageUtil

@JvmOverloads
constructor(val ctx: Context, val fragment: Fragment? = null, val funResult: (Boolean, String) -> Unit) {
    // Crop output path; it is empty before the first success and is reset to empty on any error.
    val fileName: String
        get() = filename

    private var filename: String = ""
    // Crop aspect ratio parts and output size, passed straight to ImageUtil.cropImage.
    private var percentX = 1
    private var percentY = 1
    private var imageSize = 90
    private var handler: MessageHandler? = null

    @JvmOverloads
    fun configCropSize(percentX: Int = 1, percentY: Int = 1, imageSize: Int) {
        this.percentX = percentX
        this.percentY = percentY
        this.imageSize = imageSize
    }

    private fun getString(@StringRes id: Int): String {
        return if (fragment != null) fragment.getString(id) else ctx.getString(id)
    }

    init {
        // Handler() takes the calling thread's Looper, so the object must be built on a Looper
        // thread such as the main thread.
        this.handler = MessageHandler(ctx, fragment, this)
    }

    fun releaseHandler() {
        // A null token removes every pending message, so funResult is not called for fetches still
        // in flight.
        handler?.removeCallbacksAndMessages(null)
    }

    fun fetchHeadImageFromPhotos(data: Intent) {
        object : Thread() {
            override fun run() {
                var bmpPath: String? = null
                try {
                    val picfile = data.dataString
                    if (picfile != null && !TextUtils.isEmpty(picfile) && picfile.toLowerCase().startsWith("file:///")) {
                        bmpPath = java.util.regex.Pattern.compile("file://").matcher(picfile).replaceFirst("")
                    } else {
                        val resolver = ctx.contentResolver
                        // Other URIs are resolved through MediaStore; index 0 is the DATA column
                        // because of the projection order.
                        val cursor = resolver.query(data.data,
                                arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME),
                                null, null, null)
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                bmpPath = cursor.getString(0)//获取图片路径
                            }
                            cursor.close()
                        }
                    }
                } catch (e: Exception) {
                    // Any failure leaves bmpPath null, which falls through to the error message
                    // below.
                    e.printStackTrace()
                }

                if (!TextUtils.isEmpty(bmpPath)) {
                    val headfile = File(bmpPath)
                    // The path must point to an existing file, or the error message is sent.
                    if (headfile.exists()) {
                        handler?.obtainMessage(MSG_FETCH_USERHEAD_OK, bmpPath)?.sendToTarget()
                        return
                    }
                }
                handler?.sendEmptyMessage(MSG_FETCH_USERHEAD_ERROR)
            }
        }.start()
    }

    fun fetchHeadImageFromCamera(data: Intent?) {
        object : Thread() {
            override fun run() {
                // The camera result carries a Bitmap in the "data" extra; it is encoded as PNG and
                // saved under a random name in the cache folder.
                val headBmp: Bitmap? = data?.getParcelableExtra("data")
                if (data != null && headBmp != null) {
                    val datas = ImageUtil.bitmap2byteArray(headBmp, Bitmap.CompressFormat.PNG)
                    val tmpfileName = SysData.cacheFolder + UUID.randomUUID() + ".png"

                    if (datas != null && datas.isNotEmpty()) {
                        if (FileUtil.saveFile(tmpfileName, datas)) {
                            handler?.obtainMessage(MSG_FETCH_USERHEAD_OK, tmpfileName)?.sendToTarget()
                            return
                        }
                    }
                }
                // A null intent, missing bitmap, empty encoding or failed save all end here.
                handler?.sendEmptyMessage(MSG_FETCH_CAMERA_ERROR)
            }

        }.start()
    }

    companion object {
        private val MSG_FETCH_USERHEAD_ERROR = 42
        private val MSG_FETCH_USERHEAD_OK = 43
        private val MSG_FETCH_CAMERA_ERROR = 44

        class MessageHandler(val ctx: Context?, val fragment: Fragment?, val pickImageUtil: PickImageUtil) : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                var isSuccessful = false

                if (msg.what == MSG_FETCH_USERHEAD_ERROR) {
                    pickImageUtil.filename = ""
                    ToastUtils.showGenericToast(ctx, ctx?.getString(R.string.activity_user_info_unKnownError))
                } else if (msg.what == MSG_FETCH_USERHEAD_OK) {
                    val coverfile = File(msg.obj.toString())
                    // The crop gets its own fresh file, so the source image is not overwritten.
                    pickImageUtil.filename = SysData.cacheFolder + UUID.randomUUID() + ".png"

                    // The fragment is preferred so the crop result returns to it; with neither a
                    // fragment nor a context this throws.
                    ImageUtil.cropImage(fragment ?: ctx!!, pickImageUtil.imageSize,
                            pickImageUtil.percentX, pickImageUtil.percentY, Uri.fromFile(coverfile), File(pickImageUtil.filename), ReqCode.REQCODE_FOR_CROPIMAGE)
                   isSuccessful = true
                } else if (msg.what == MSG_FETCH_CAMERA_ERROR) {
                    pickImageUtil.filename = ""
                    ToastUtils.showGenericToast(ctx,
                            ctx?.getString(R.string.activity_user_info_unKnownError))
                }

                // Runs for every message, errors included; true only means the crop was started,
                // not that it finished.
                pickImageUtil.funResult.invoke(isSuccessful, pickImageUtil.filename)
            }
        }
    }
}
