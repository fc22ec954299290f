/*
 * Adds request parameters whose values are AES-encrypted and then URL-encoded as UTF-8 before
 * being placed in the body.
 */
package com.ralmetix.hwmarket.assembly.network;

import com.ralmetix.hwmarket.assembly.utils.generic.AESUtils;
import com.lidroid.xutils.http.RequestParams;

import java.net.URLEncoder;

public class RequestParamsEx extends RequestParams{
    public void addSecretParameter(String key, String value){
        try {
            super.addBodyParameter(key, URLEncoder.encode(new AESUtils().encrypt(value), "UTF-8"));
        }catch (Exception err){
            err.printStackTrace();
            System.out.println("------>加密传输数据失败：" + err.getMessage());
        }
    }
}
