// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends HTTP requests through java.net.HttpURLConnection (so the JVM's proxy settings apply).
 * send and download run the request on a background thread and call the callback on the main thread;
 * a transport error or a non-2xx answer is an HttpException.
 */
public class HttpUtils {
    private final int connTimeout;
    private int soTimeout;

    public HttpUtils(int connTimeout) {
        this.connTimeout = connTimeout;
        this.soTimeout = connTimeout;
    }

    public HttpUtils configSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
        return this;
    }

    public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
        send(method, url, null, callBack);
    }

    /** params may be null. */
    public void send(final HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<String> callBack) {
        // The xUtils send returns an HttpHandler that can cancel the request; this one returns
        // nothing, so a send cannot be cancelled.
        run(callBack, new Work<String>() {
            @Override
            public String run(Progress progress) throws HttpException {
                return request(method, url, params, progress).text();
            }
        });
    }

    /** Saves the answer to a GET of url in the file target (replacing it); the callback gets that file. */
    public HttpHandler<File> download(final String url, final String target, final RequestCallBack<File> callBack) {
        return run(callBack, new Work<File>() {
            @Override
            public File run(Progress progress) throws HttpException {
                // The whole answer is held in memory before the file is written, whereas xUtils
                // streams it into the file.
                byte[] body = request(HttpMethod.GET, url, null, progress).body;
                File file = new File(target);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(body);
                } catch (Exception e) {
                    throw new HttpException(e);
                }
                return file;
            }
        });
    }

    private <T> HttpHandler<T> run(final RequestCallBack<T> callBack, final Work<T> work) {
        final HttpHandler<T> handler = new HttpHandler<T>();
        // onStart runs here on the calling thread before the request starts; xUtils calls it from
        // its task on the main thread.
        callBack.onStart();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final boolean reportsLoading = overridesOnLoading(callBack);
        final Progress progress = new Progress() {
            @Override
            public void loading(final long total, final long current) {
                if (handler.isCancelled()) {
                    throw new IllegalStateException("cancelled");
                }
                if (reportsLoading) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!handler.isCancelled()) {
                                callBack.onLoading(total, current, false);
                            }
                        }
                    });
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = work.run(progress);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!handler.isCancelled()) {
                                callBack.onSuccess(new ResponseInfo<T>(result));
                            }
                        }
                    });
                } catch (final HttpException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!handler.isCancelled()) {
                                callBack.onFailure(e, e.getMessage());
                            }
                        }
                    });
                }
            }
        }, "HttpUtils").start();
        return handler;
    }

    public ResponseStream sendSync(HttpMethod method, String url) throws HttpException {
        return sendSync(method, url, null);
    }

    /** Runs on the calling thread; params may be null. */
    public ResponseStream sendSync(HttpMethod method, String url, RequestParams params) throws HttpException {
        return new ResponseStream(request(method, url, params, null).body);
    }

    private interface Progress {
        void loading(long total, long current);
    }

    private interface Work<T> {
        T run(Progress progress) throws HttpException;
    }

    private static final class Response {
        byte[] body;
        String charset = "UTF-8";

        String text() throws HttpException {
            try {
                return new String(body, charset);
            } catch (Exception e) {
                throw new HttpException(e);
            }
        }
    }

    private static boolean overridesOnLoading(RequestCallBack<?> callBack) {
        try {
            return callBack.getClass().getMethod("onLoading", long.class, long.class, boolean.class)
                    .getDeclaringClass() != RequestCallBack.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private Response request(HttpMethod method, String url, RequestParams params, Progress progress)
            throws HttpException {
        HttpURLConnection conn = null;
        try {
            String fullUrl = params != null ? params.appendQueryString(url) : url;
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(soTimeout);
            conn.setRequestMethod(method.name());
            if (method == HttpMethod.POST) {
                (params != null ? params : new RequestParams()).writeBody(conn);
            }

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpException(code + " " + conn.getResponseMessage());
            }

            Response response = new Response();
            String contentType = conn.getContentType();
            if (contentType != null) {
                for (String part : contentType.split(";")) {
                    part = part.trim();
                    if (part.toLowerCase().startsWith("charset=")) {
                        response.charset = part.substring("charset=".length()).replace("\"", "").trim();
                    }
                }
            }

            long total = conn.getContentLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (progress != null) {
                        // A progress report follows every buffer read, whereas xUtils limits
                        // onLoading calls to the callback's rate.
                        progress.loading(total, out.size());
                    }
                }
            } finally {
                in.close();
            }
            response.body = out.toByteArray();
            return response;
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            throw new HttpException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
