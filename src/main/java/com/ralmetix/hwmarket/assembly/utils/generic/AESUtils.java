/*
 * Encrypts and decrypts strings with a key recomputed from the constant on every call, so both
 * directions match as long as the constant does. Each encrypt draws a fresh IV, so the same text
 * encrypts differently every time, and decrypt reads that IV back from the first 16 bytes.
 */
package com.ralmetix.hwmarket.assembly.utils.generic;

import android.util.Base64;

import com.ralmetix.hwmarket.data.constant.SystemConst;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密, 密钥由 SystemConst.SAFE_SECRET 的MD5(128位)得到<br/>
 * AES/CBC/PKCS5Padding, 密文 = Base64(随机IV + 加密数据)
 */
public class AESUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private SecretKeySpec getKey() throws Exception {
        // The 16-byte MD5 digest makes this an AES-128 key.
        byte[] key = MessageDigest.getInstance("MD5").digest(SystemConst.SAFE_SECRET.getBytes("UTF-8"));
        return new SecretKeySpec(key, "AES");
    }

    public String encrypt(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        // Padding rounds up to whole 16-byte blocks: 5 bytes of text become 16 of ciphertext, 32
        // with the IV in front, and 44 Base64 characters.
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String cipherText) throws Exception {
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Input that decodes to fewer than 16 bytes makes the IV spec throw; a different key or
        // altered data usually fails in doFinal with a padding error.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
    }
}
