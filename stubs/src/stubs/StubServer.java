/*
 * Stand-in: the network host of every stand-in server. One HTTPS listener on 443 and one HTTP
 * listener on 80, on this machine only (stubs/hosts maps the names the app uses to 127.0.0.1, and
 * the build's keystore holds a certificate for them). Each request goes by its Host header (and
 * the longest registered path prefix, where one is given as "host/prefix") to the stand-in
 * registered for it. Also the shared answers: JSON, and files with Range.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /**
     * One route table and one pair of listeners for the whole JVM: Robolectric loads this class
     * again in each of its sandboxes, so the state lives in the system properties.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, HttpHandler> HOSTS = (Map<String, HttpHandler>) System.getProperties()
            .computeIfAbsent("stubs.hosts", k -> new ConcurrentHashMap<String, HttpHandler>());

    private StubServer() {}

    /** Starts the listeners once per process; the keystore is the one the build made. */
    public static void start() {
        synchronized (HOSTS) {
            if (System.getProperties().containsKey("stubs.started")) return;
            listen();
            System.getProperties().put("stubs.started", Boolean.TRUE);
        }
    }

    private static void listen() {
        try {
            HttpHandler route = StubServer::route;
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
            http.createContext("/", route);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", route);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in listeners", e);
        }
    }

    /** A stand-in's answer; whatever it throws is answered as a 500. */
    public interface Handler { void handle(HttpExchange ex) throws Exception; }

    /**
     * The stand-in that answers for these host names, or "host/path-prefix" keys (a later one
     * replaces an earlier one for the same key). The table holds the JDK's HttpHandler, the one
     * type all Robolectric sandboxes share.
     */
    public static void register(Handler h, String... keys) {
        start();
        HttpHandler wrapped = ex -> {
            try { h.handle(ex); } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
        };
        for (String key : keys) HOSTS.put(key, wrapped);
    }

    private static void route(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host != null) host = host.replaceFirst(":\\d+$", "");
            HttpHandler h = null;
            String path = ex.getRequestURI().getPath();
            int best = -1;
            for (Map.Entry<String, HttpHandler> e : HOSTS.entrySet()) {
                String k = e.getKey();
                int slash = k.indexOf('/');
                String kh = slash < 0 ? k : k.substring(0, slash);
                String prefix = slash < 0 ? "" : k.substring(slash);
                if (kh.equals(host) && path.startsWith(prefix) && prefix.length() > best) {
                    best = prefix.length();
                    h = e.getValue();
                }
            }
            if (h == null) send(ex, 404, "text/plain", "no stand-in for " + host);
            else h.handle(ex);
        } catch (Throwable t) {
            try { send(ex, 500, "text/plain", String.valueOf(t)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    // ---- shared answers ----

    public static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Query (or form) parameters, decoded. */
    public static Map<String, String> params(String query) {
        Map<String, String> m = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return m;
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    public static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    /** The value of one cookie the request sends, or null. */
    public static String cookie(HttpExchange ex, String name) {
        String all = ex.getRequestHeaders().getFirst("Cookie");
        if (all == null) return null;
        for (String part : all.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        return null;
    }

    public static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    public static void json(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json", json.toString());
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** A file's bytes: whole (200), one Range (206 with Content-Range), or 416 past the end. */
    public static void file(HttpExchange ex, File f, String type) throws IOException {
        if (!f.isFile()) { send(ex, 404, "text/plain", "no such file"); return; }
        long len = f.length();
        long from = 0, to = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, len - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("ETag", "\"" + Long.toHexString(f.lastModified() ^ len) + "\"");
        long n = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || n == 0 ? -1 : n);
        if (head || n == 0) return;
        try (RandomAccessFile r = new RandomAccessFile(f, "r"); OutputStream o = ex.getResponseBody()) {
            r.seek(from);
            byte[] buf = new byte[64 * 1024];
            while (n > 0) {
                int k = r.read(buf, 0, (int) Math.min(buf.length, n));
                if (k < 0) break;
                o.write(buf, 0, k);
                n -= k;
            }
        } catch (IOException closedByClient) {
            // the app stops reading when it has what it wants
        }
    }
}
