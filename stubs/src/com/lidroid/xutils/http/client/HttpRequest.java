// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers.
package com.lidroid.xutils.http.client;

/** Holds the request methods HttpUtils sends. */
public class HttpRequest {

    public enum HttpMethod {
        /**
         * Only GET and POST exist here, whereas the library's HttpMethod also has PUT, DELETE,
         * HEAD and others.
         */
        GET, POST
    }
}
