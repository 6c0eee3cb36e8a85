/*
 * Stand-in: the hosts the drives' download links point at (dl.example/d/). Each link names one
 * real file; the bytes come with Range (206, Content-Range, 416 past the end) through
 * StubServer.file, and a deleted file answers 404. rate, when above 0, caps the bytes per second
 * the host sends over all its connections together, as a slow host does.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DlHost {
    private DlHost() {}

    private static final Map<String, File> LINKS = new ConcurrentHashMap<>();
    /** Bytes per second over all connections; 0 is unlimited. */
    public static volatile long rate;
    private static final Object PACE = new Object();

    /** A new link to f. */
    public static String link(File f) {
        StubServer.register(DlHost::handle, "dl.example/d/");
        String id = UUID.randomUUID().toString().replace("-", "");
        LINKS.put(id, f);
        return "https://dl.example/d/" + id + "/" + URLEncoder.encode(f.getName(), StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        File f = p.length > 2 ? LINKS.get(p[2]) : null;
        if (f == null) { StubServer.send(ex, 404, "text/plain", "no such link"); return; }
        if (rate > 0) {
            OutputStream raw = ex.getResponseBody();
            ex.setStreams(null, new FilterOutputStream(raw) {
                @Override public void write(byte[] b, int off, int len) throws IOException {
                    long r = rate;
                    if (r > 0) synchronized (PACE) {
                        try { Thread.sleep(len * 1000L / r); } catch (InterruptedException e) { throw new IOException(e); }
                    }
                    raw.write(b, off, len);
                }
            });
        }
        StubServer.file(ex, f, "application/octet-stream");
    }
}
