/*
 * Wraps the xUtils String callback so a successful response is decrypted with AESUtils before
 * subclasses see it. HTTP failures, decryption or handling errors, and transfer progress each go
 * to their own hook. Subclasses must implement publishResult and publishError; the parser-error
 * and progress hooks are optional.
 */
package com.ralmetix.hwmarket.assembly.network;

import com.ralmetix.hwmarket.assembly.utils.generic.AESUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

public abstract class RequestCallbackEx extends RequestCallBack<String>{

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo){
        // The decrypted text replaces result in place, so publishResult receives plaintext. An
        // exception thrown from publishResult itself also lands in the catch below and is reported
        // as a parser error.
        try {
            responseInfo.result = new AESUtils().decrypt(responseInfo.result);
            //AESUtils 用来解密后台传入的数据，有可能出现解密失败的情况
            publishResult(responseInfo);
        }catch (Exception err){
            err.printStackTrace();
            publishParserError(err);

            LogUtils.i("----->数据结果字符串：" + responseInfo.result);
            LogUtils.i("----->解析返回数据失败：" + err.getMessage());
        }

    }

    public abstract void publishResult(ResponseInfo<String> responseInfo);

    public abstract void publishError(Exception ex, String errorMsg);

    /**
     * Optional hook whose default does nothing, so unless a subclass overrides it a failed
     * decryption is only logged.
     */
    public void publishParserError(Exception ex){
    }

    @Override
    public void onFailure(HttpException e, String s) {
        publishError(e, s);
    }

    @Override
    public void onLoading(long total, long current, boolean isUploading){
        super.onLoading(total, current, isUploading);
        // Percent complete, truncated to an int: 50 of 200 bytes gives 0.25 × 100 = 25.
        int progress = (int)(((float)current / (float)total) * 100);
        publishProgress(total, current, progress, isUploading);
    }

    public void publishProgress(long total, long current, int progress, boolean isUploading){

    }
}
