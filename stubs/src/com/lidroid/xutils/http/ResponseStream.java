// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers.
package com.lidroid.xutils.http;

import java.io.ByteArrayInputStream;

/** Body of an answer returned by HttpUtils.sendSync, read as an InputStream. */
public class ResponseStream extends ByteArrayInputStream {

    /**
     * The whole body is held in memory, whereas the library's ResponseStream reads it from the
     * open answer.
     */
    public ResponseStream(byte[] body) {
        super(body);
    }
}
