/*
 * Hashes text into the 32-character lowercase hex MD5 form: 16 digest bytes, two digits each.
 */
package com.ralmetix.hwmarket.assembly.utils.generic;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5
 */
public class MD5Utils {

    /**
     * 字符串(UTF-8)的MD5, 32位小写十六进制
     */
    public static String getMD5Code(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0 to 255 and %02x pads to two digits, so byte -1 prints as ff and
                // byte 10 as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this branch is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
