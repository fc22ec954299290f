// Stand-in for the app's shop server (www.market.example): one parsed request (query, form or multipart body).
package shopserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The parameters of one request: query string first, then the body's fields (the body wins). */
final class Req {

    /** A file part of a multipart body, kept in memory. */
    static final class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    final Map<String, String> params = new LinkedHashMap<String, String>();
    final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
    boolean multipart;

    /** The parameter's value, or "" when it is absent (absent and empty are alike). */
    String get(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    void addQuery(String rawQuery) {
        addUrlEncoded(rawQuery);
    }

    void addBody(String contentType, byte[] body) {
        if (body == null || body.length == 0) {
            return;
        }
        String ct = contentType == null ? "" : contentType;
        if (ct.toLowerCase().startsWith("multipart/")) {
            multipart = true;
            String boundary = headerParam(ct, "boundary");
            if (boundary != null) {
                parseMultipart(body, boundary);
            }
        } else {
            addUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void addUrlEncoded(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String headerParam(String header, String name) {
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + name + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return; // closing delimiter
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int headersEnd = indexOf(body, crlf2, start);
            if (headersEnd < 0) {
                return;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int contentStart = headersEnd + crlf2.length;
            int next = indexOf(body, delimiter, contentStart);
            if (next < 0) {
                return;
            }
            int contentEnd = next;
            if (contentEnd - 2 >= contentStart && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                contentEnd -= 2;
            }
            addPart(headers, body, contentStart, contentEnd);
            pos = next;
        }
    }

    private void addPart(String headers, byte[] body, int from, int to) {
        String disposition = null;
        String partType = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Disposition")) {
                disposition = value;
            } else if (name.equalsIgnoreCase("Content-Type")) {
                partType = value;
            }
        }
        if (disposition == null) {
            return;
        }
        String field = headerParam(disposition, "name");
        if (field == null) {
            return;
        }
        String filename = headerParam(disposition, "filename");
        byte[] data = new byte[to - from];
        System.arraycopy(body, from, data, 0, data.length);
        if (filename != null) {
            files.put(field, new Upload(filename, data));
        } else {
            Charset cs = StandardCharsets.UTF_8;
            String charset = partType == null ? null : headerParam(partType, "charset");
            if (charset != null) {
                try {
                    cs = Charset.forName(charset);
                } catch (RuntimeException ignored) {
                    // keep UTF-8
                }
            }
            params.put(field, new String(data, cs));
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
