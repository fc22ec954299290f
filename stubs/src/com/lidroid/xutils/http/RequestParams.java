// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of an HttpUtils request. Body parameters go as a url-encoded form, or as
 * multipart/form-data once a file is added; query-string parameters are appended to the URL.
 * A null value is sent as an empty one.
 */
public class RequestParams {
    /**
     * Every request uses this one fixed boundary, whereas the multipart body that the library
     * builds gets a newly generated boundary.
     */
    private static final String BOUNDARY = "----xUtilsStandInBoundary7MA4YWxkTrZu0gW";

    private final String charset;
    private final List<String[]> queryParams = new ArrayList<String[]>();
    private final List<String[]> bodyParams = new ArrayList<String[]>();
    private final List<Object[]> fileParams = new ArrayList<Object[]>();

    public RequestParams() {
        this("UTF-8");
    }

    public RequestParams(String charset) {
        this.charset = charset;
    }

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        fileParams.add(new Object[]{name, file});
    }

    /** Used by HttpUtils: url with the query-string parameters joined to its query. */
    public String appendQueryString(String url) throws UnsupportedEncodingException {
        if (queryParams.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.indexOf('?') < 0 ? '?' : '&');
        sb.append(encode(queryParams));
        return sb.toString();
    }

    /** Used by HttpUtils: sets the content type and writes the body of a POST. */
    public void writeBody(HttpURLConnection conn) throws IOException {
        byte[] body;
        if (fileParams.isEmpty()) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            body = encode(bodyParams).getBytes(charset);
        } else {
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            body = multipart();
        }
        writeBytes(conn, body);
    }

    private static void writeBytes(HttpURLConnection conn, byte[] body) throws IOException {
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    private String encode(List<String[]> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String[] pair : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pair[0], charset)).append('=');
            if (pair[1] != null) {
                sb.append(URLEncoder.encode(pair[1], charset));
            }
        }
        return sb.toString();
    }

    private byte[] multipart() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] pair : bodyParams) {
            out.write(("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + pair[0] + "\"\r\n\r\n").getBytes(charset));
            if (pair[1] != null) {
                out.write(pair[1].getBytes(charset));
            }
            out.write("\r\n".getBytes(charset));
        }
        for (Object[] pair : fileParams) {
            File file = (File) pair[1];
            out.write(("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + pair[0] + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(charset));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes(charset));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(charset));
        return out.toByteArray();
    }
}
