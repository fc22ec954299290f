// Stand-in for the app's shop server (www.market.example and the picture hosts the app names), on the JDK's
// HttpServer with Gson. Tests and runs reach it through the JVM's HTTP proxy settings
// (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so it routes on path and query whatever the Host header.
package shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The shop server stand-in. It keeps the whole shop in memory, starting from the seed file
 * {@code stubs/server/seed.json} (relative to the working directory; system property {@code shopserver.seed}
 * overrides it), and answers:
 * <ul>
 * <li>{@code /api.php?h=<module>/<action>}: every endpoint the app calls (JSON envelopes);</li>
 * <li>{@code /api/sysinfo?t=introduction|connect|faq|guide} (also with a double slash): HTML pages;</li>
 * <li>any GET path that looks like a picture ({@code uploads/...}, {@code .png}, {@code .jpg}, ...): an uploaded
 * file if one was saved there, else a solid-colour PNG;</li>
 * <li>the download address of each version (its url's path): the release file, 64 KiB made from its code.</li>
 * </ul>
 * Each SMS code it issues is printed as "SMS to &lt;phone&gt;: &lt;code&gt;" and kept for {@link #lastCode}.
 */
public final class ShopServer {

    public static final String SEED_PROPERTY = "shopserver.seed";
    static final String DEFAULT_SEED = "stubs/server/seed.json";

    private final Shop shop;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private volatile CountDownLatch releaseGate = new CountDownLatch(0);

    private ShopServer(Shop shop, HttpServer http, ExecutorService pool) {
        this.shop = shop;
        this.http = http;
        this.pool = pool;
    }

    /** Loads the seed and listens on 127.0.0.1:port (0 picks a free port). */
    public static ShopServer start(int port) {
        Shop shop = Shop.load(Paths.get(System.getProperty(SEED_PROPERTY, DEFAULT_SEED)));
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "shopserver");
                    t.setDaemon(true);
                    return t;
                }
            });
            ShopServer server = new ShopServer(shop, http, pool);
            http.createContext("/", server.new Handler());
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code issued for that phone (registration or password reset), or null. */
    public String lastCode(String phone) {
        return shop.lastCode(phone);
    }

    /**
     * Publishes a newer Android release, so that the version check (api_version/check) reports it to an app
     * whose version code is lower. The seed's current version is 1, the app's own version code.
     */
    public void publishVersion(int versionCode, String versionName, boolean must) {
        shop.publishVersion(versionCode, versionName, must);
    }

    /** Holds the answers to version downloads until the returned latch is counted down, so a test sees one start. */
    public CountDownLatch holdReleases() {
        return releaseGate = new CountDownLatch(1);
    }

    /**
     * Moves an order to a status (1 awaiting payment ... 6 cancelled), standing in for the shop's back office
     * (payment, shipping and delivery happen outside the app).
     */
    public void setOrderStatus(int orderId, int status) {
        shop.setOrderStatus(orderId, status);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ShopServer server = start(port);
        System.out.println("ShopServer listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                route(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                send(ex, 500, "application/json; charset=utf-8",
                        ("{\"state\":false,\"code\":" + Codes.BAD_PARAM + ",\"list\":null}").getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        }
    }

    private void route(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            // origin-form "//api/sysinfo?..." reads as an authority; put it back into the path
            path = "//" + uri.getRawAuthority() + path;
        }
        path = Req.decode(path.replaceAll("/{2,}", "/"));
        String method = ex.getRequestMethod().toUpperCase();
        byte[] body = readAll(ex.getRequestBody());

        if (path.equals("/api.php")) {
            Req req = new Req();
            req.addQuery(uri.getRawQuery());
            String h = req.get("h");
            req.addBody(ex.getRequestHeaders().getFirst("Content-Type"), body);
            Map<String, Object> reply = shop.call(h, req);
            if (reply == null) {
                send(ex, 404, "application/json; charset=utf-8",
                        ("{\"state\":false,\"code\":" + Codes.BAD_PARAM + ",\"list\":null}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/api/sysinfo")) {
            Req req = new Req();
            req.addQuery(uri.getRawQuery());
            Shop.Page page = shop.page(req.get("t"));
            if (page == null) {
                sendHtml(ex, 404, html("未找到", "<p>没有这个页面。</p><p><a href=\"client://cmd:back\">返回</a></p>"));
            } else {
                sendHtml(ex, 200, html(page.title, page.body));
            }
            return;
        }
        boolean get = method.equals("GET");
        byte[] release = get ? shop.release(path) : null;
        if (release != null) {
            try {
                releaseGate.await();
            } catch (InterruptedException e) {
                return;
            }
            send(ex, 200, "application/vnd.android.package-archive", release);
            return;
        }
        if (get && looksLikePicture(path)) {
            byte[] saved = shop.upload(path.substring(1));
            byte[] data = saved != null ? saved : Png.forPath(path.substring(1));
            send(ex, 200, Png.contentType(Png.imageType(data)), data);
            return;
        }
        sendHtml(ex, 404, html("未找到", "<p>没有这个页面。</p>"));
    }

    private static boolean looksLikePicture(String path) {
        String p = path.toLowerCase();
        return p.startsWith("/uploads/") || p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title></head>\n<body>\n<h3>" + title + "</h3>\n" + body + "\n</body></html>\n";
    }

    private static void sendHtml(HttpExchange ex, int status, String html) throws IOException {
        send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.flush();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
