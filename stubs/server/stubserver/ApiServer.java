// Stand-in for the app's API server: HTTPS on this machine, state in memory from the seed file.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's calls to {@code https://<app_api_host>:443/<endpoint>}: GET with query
 * fields, POST form-urlencoded, multipart uploads. Replies are JSON objects; a refusal is
 * {@code {"status":0,"msg":...}} with HTTP 200, as the app reads it.
 */
public final class ApiServer {

    /** One endpoint: reads the request, changes the state, returns the JSON reply. */
    interface Endpoint {
        JSONObject handle(Request r) throws Exception;
    }

    /** A refusal the app shows: {"status":0,"msg":...} plus any extra keys. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final JSONObject reply;

        Fail(String msg) {
            this(msg, null, null);
        }

        Fail(String msg, String extraKey, Object extraValue) {
            super(msg);
            reply = new JSONObject();
            try {
                reply.put("status", 0);
                reply.put("msg", msg);
                if (extraKey != null) {
                    reply.put(extraKey, extraValue);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An answer with another HTTP status (404 for a profile or page that does not exist). */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A reply that is not JSON (images, videos, downloads). */
    static final class Raw {
        final String contentType;
        final byte[] body;

        Raw(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final ExecutorService pool;
    private final ApiStore store;
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Media media;
    private final SiteEndpoints site;
    private final boolean log;
    private AdServer ads;

    private ApiServer(HttpsServer server, ExecutorService pool, ApiStore store, boolean log) {
        this.server = server;
        this.pool = pool;
        this.store = store;
        this.log = log;
        this.media = new Media(store);
        new CoreEndpoints(store).register(routes);
        new ContentEndpoints(store).register(routes);
        new UserEndpoints(store).register(routes);
        new MoreEndpoints(store).register(routes);
        this.site = new SiteEndpoints(store);
        site.register(routes);
    }

    /**
     * Starts the server on 127.0.0.1 and the given port (0 picks a free one), with the state
     * loaded from the seed (system property stub.seed, default stubs/data/api-seed.json) and the
     * TLS key from the PKCS12 keystore in stub.keystore (default target/stub-keystore.p12,
     * password stubpass).
     */
    public static ApiServer start(int port) throws IOException, GeneralSecurityException, JSONException {
        ApiStore store = ApiStore.fromFile(System.getProperty("stub.seed", "stubs/data/api-seed.json"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(pool);
        ApiServer api = new ApiServer(https, pool, store, Boolean.getBoolean("stub.log"));
        https.createContext("/", api::handle);
        https.start();
        return api;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The promotion server's stand-in, on this server's port under the library's path, since its
     * https URL names port 443 too.
     */
    public synchronized AdServer ads() throws JSONException {
        if (ads == null) {
            ads = new AdServer();
            server.createContext("/api_movil_v4-2.php", ads::handle);
        }
        return ads;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The state, for tests: reset(), tokenOf(nick), profileOf(nick), postOf(id). */
    public ApiStore store() {
        return store;
    }

    /** Runs the server on port 443 (or the port given as the first argument) until killed. */
    public static void main(String[] args) throws Exception {
        System.setProperty("stub.log", System.getProperty("stub.log", "true"));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        ApiServer api = start(port);
        System.out.println("API stand-in listening on https://127.0.0.1:" + api.port() + "/");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("stub.keystore", "target/stub-keystore.p12");
        char[] password = System.getProperty("stub.keystore.password", "stubpass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String path = "";
        try {
            URI uri = ex.getRequestURI();
            String rawPath;
            String rawQuery;
            if (uri.getScheme() != null) {
                rawPath = uri.getRawPath();
                rawQuery = uri.getRawQuery();
            } else {
                // Read the target as sent: "//legacy/terms" would otherwise parse as an authority.
                String target = uri.toString();
                int hash = target.indexOf('#');
                target = hash >= 0 ? target.substring(0, hash) : target;
                int q = target.indexOf('?');
                rawPath = q >= 0 ? target.substring(0, q) : target;
                rawQuery = q >= 0 ? target.substring(q + 1) : null;
            }
            path = URLDecoder.decode((rawPath == null ? "" : rawPath).replace("+", "%2B"), StandardCharsets.UTF_8);
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            Request r = new Request(ex.getRequestMethod().toUpperCase(), path);
            r.addUrlEncoded(rawQuery);
            if (!"GET".equals(r.method) && !"HEAD".equals(r.method)) {
                byte[] data = Request.readAll(ex.getRequestBody());
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                String boundary = boundary(contentType);
                if (boundary != null) {
                    r.addMultipart(data, boundary);
                } else {
                    r.addUrlEncoded(new String(data, StandardCharsets.UTF_8));
                }
            }
            Object reply;
            synchronized (store) {
                reply = dispatch(r);
            }
            if (reply instanceof Raw) {
                type = ((Raw) reply).contentType;
                body = ((Raw) reply).body;
            } else {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            body = f.reply.toString().getBytes(StandardCharsets.UTF_8);
        } catch (HttpError e) {
            code = e.code;
            body = error(e.getMessage());
        } catch (Exception e) {
            code = 500;
            body = error(String.valueOf(e));
            e.printStackTrace();
        }
        if (log) {
            System.out.println("API " + ex.getRequestMethod() + " /" + path + " -> " + code);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    private Object dispatch(Request r) throws Exception {
        Raw raw = media.serve(r);
        if (raw != null) {
            return raw;
        }
        Raw page = site.page(r);
        if (page != null) {
            return page;
        }
        String route = r.route();
        Endpoint e = routes.get(route);
        if (e == null) {
            // Endpoints that carry a value in the path, e.g. user/profile/nick/<nick>.
            for (Map.Entry<String, Endpoint> entry : routes.entrySet()) {
                if (entry.getKey().endsWith("/") && route.startsWith(entry.getKey())) {
                    e = entry.getValue();
                    break;
                }
            }
        }
        if (e == null) {
            throw new HttpError(404, "Unknown endpoint " + route);
        }
        return e.handle(r);
    }

    private static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    private static byte[] error(String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", 0);
            o.put("msg", msg);
        } catch (JSONException ignored) {
            // plain strings always go in
        }
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    static JSONObject ok() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", 1);
        return o;
    }
}
