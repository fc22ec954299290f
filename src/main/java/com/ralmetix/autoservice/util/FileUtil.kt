/*
 * Writes a byte array to the given path, replacing any earlier content, and turns any exception
 * into a false result instead of throwing.
 */
package com.ralmetix.autoservice.util

import java.io.File

object FileUtil {

    /** 保存数据到文件,写成功才返回true */
    @JvmStatic
    fun saveFile(path: String, data: ByteArray): Boolean {
        return try {
            File(path).writeBytes(data)
            true
        } catch (e: Exception) {
            false
        }
    }
}
