/*
 * Stand-in: the app's API server (xylx_prefs/base_url, default http://api.example), its video
 * part under /api/video. POST /api/video/parse {url, mode} resolves a share link to the media its
 * last path segment names in a folder (a file: one video item; a sub-folder: one image set whose
 * pictures may have a live video of the same base name), in the envelope {code, message, data}.
 * GET /api/video/play?parse_id=&index= streams a parsed item; /api/video/media/<path> serves the
 * folder's files to whoever sends the Referer that direct_headers told it to send. Both with Range.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppApi {
    static final String UA = "stand-in-cdn/1.0";

    private final File dir;
    /** parse_id → the files of each item (a video: one file; an image set: its folder). */
    private final Map<String, List<File>> parses = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    private final AtomicInteger busy = new AtomicInteger();
    /** Every request: "METHOD path Referer=… User-Agent=… Cookie=…". */
    public final List<String> hits = Collections.synchronizedList(new ArrayList<>());

    public AppApi(File dir) {
        this.dir = dir;
        StubServer.register(this::handle, "api.example/api/video");
    }

    /** The next n parse calls answer that the parser is busy. */
    public void busyFor(int n) {
        busy.set(n);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.add(ex.getRequestMethod() + " " + path + " Referer=" + header(ex, "Referer")
                + " User-Agent=" + header(ex, "User-Agent") + " Cookie=" + header(ex, "Cookie"));
        String base = "http://" + header(ex, "Host");
        if (path.equals("/api/video/parse") && "POST".equals(ex.getRequestMethod())) {
            try {
                parse(ex, base);
            } catch (JSONException bad) {
                StubServer.send(ex, 400, "text/plain", String.valueOf(bad));
            }
        } else if (path.equals("/api/video/play")) {
            Map<String, String> q = StubServer.query(ex);
            List<File> items = parses.get(String.valueOf(q.get("parse_id")));
            int i = parseInt(q.get("index"));
            if (items == null || i < 0 || i >= items.size()) StubServer.send(ex, 404, "text/plain", "no such item");
            else StubServer.file(ex, items.get(i), type(items.get(i).getName()));
        } else if (path.startsWith("/api/video/media/")) {
            File f = new File(dir, path.substring("/api/video/media/".length()));
            if (!(base + "/").equals(header(ex, "Referer"))) StubServer.send(ex, 403, "text/plain", "hotlink refused");
            else StubServer.file(ex, f, type(f.getName()));
        } else {
            StubServer.send(ex, 404, "text/plain", "no such endpoint");
        }
    }

    private void parse(HttpExchange ex, String base) throws IOException, JSONException {
        long t0 = System.currentTimeMillis();
        JSONObject req = new JSONObject(StubServer.body(ex));
        String mode = req.optString("mode", "fast");
        if (busy.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            StubServer.json(ex, new JSONObject().put("code", 429).put("message", "解析繁忙，请稍后再试"));
            return;
        }
        File f = named(req.optString("url", ""));
        if (f == null) {
            StubServer.json(ex, new JSONObject().put("code", 404)
                    .put("message", "链接里的作品不存在或已删除（" + mode + "）"));
            return;
        }
        String id = "p" + seq.incrementAndGet();
        parses.put(id, Collections.singletonList(f));
        JSONObject headers = new JSONObject().put("Referer", base + "/").put("User-Agent", UA);
        JSONObject item = new JSONObject()
                .put("source", URI.create(req.optString("url")).getHost())
                .put("resolved_by", mode)
                .put("identifier", f.getName())
                .put("title", stem(f.getName()))
                .put("with_valid_download_url", true)
                .put("has_audio", true)
                .put("direct_headers", headers);
        if (f.isDirectory()) {
            JSONArray images = new JSONArray(), lives = new JSONArray();
            File[] all = f.listFiles();
            Arrays.sort(all);
            for (File p : all) {
                if (!type(p.getName()).startsWith("image/")) continue;
                images.put(media(base, p));
                File live = new File(f, stem(p.getName()) + ".mp4");
                lives.put(live.isFile() ? media(base, live) : "");
            }
            item.put("ext", "jpg").put("image_list", images).put("image_live_list", lives)
                    .put("download_url", images.optString(0)).put("cover_url", images.optString(0));
        } else {
            File cover = new File(f.getParentFile(), stem(f.getName()) + ".jpg");
            item.put("ext", f.getName().substring(f.getName().lastIndexOf('.') + 1))
                    .put("download_url", media(base, f))
                    .put("cover_url", cover.isFile() ? media(base, cover) : JSONObject.NULL);
        }
        JSONObject data = new JSONObject().put("parse_id", id)
                .put("items", new JSONArray().put(item))
                .put("elapsed_ms", System.currentTimeMillis() - t0);
        StubServer.json(ex, new JSONObject().put("code", 0).put("message", "ok").put("data", data));
    }

    /** The file or folder the link's last path segment names, by whole name or by stem. */
    private File named(String link) {
        String p;
        try {
            p = URI.create(link.trim()).getPath();
        } catch (IllegalArgumentException bad) {
            return null;
        }
        if (p == null) return null;
        String last = p.substring(p.lastIndexOf('/') + 1);
        if (last.isEmpty()) return null;
        File[] all = dir.listFiles();
        if (all == null) return null;
        for (File f : all) if (f.getName().equals(last)) return f;
        // by stem: a video or a set, not the picture that is a video's cover
        for (File f : all) {
            if (stem(f.getName()).equals(last) && !type(f.getName()).startsWith("image/")) return f;
        }
        return null;
    }

    private String media(String base, File f) {
        String rel = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return base + "/api/video/media/"
                + URLEncoder.encode(rel, StandardCharsets.UTF_8).replace("%2F", "/").replace("+", "%20");
    }

    private static String stem(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    private static String type(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        return "video/mp4";
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
