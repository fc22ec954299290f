// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** Callback of HttpUtils.send; every method is called on the main thread. */
public abstract class RequestCallBack<T> {

    public RequestCallBack() {
    }

    /** Called before the request starts. */
    public void onStart() {
    }

    /** Progress of reading the answer; total is -1 when the length is unknown. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
