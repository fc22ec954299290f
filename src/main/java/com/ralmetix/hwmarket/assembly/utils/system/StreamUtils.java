/*
 * Reads an input stream to its end in 4 KB chunks and decodes the bytes as UTF-8 text, closing the
 * stream whether or not reading succeeds.
 */
package com.ralmetix.hwmarket.assembly.utils.system;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流读取
 */
public class StreamUtils {

    /**
     * 以UTF-8读取整个流为字符串, 读完后关闭流
     */
    public static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding once at the end, not per chunk, keeps multi-byte characters that straddle a
            // chunk boundary intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
