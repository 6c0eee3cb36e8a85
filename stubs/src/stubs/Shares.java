/*
 * Stand-in: what the share stand-ins (Baidu pan, Lanzou, 123, Guangya) have in common. A number
 * for every file and folder they share or hold, kept for the run; a folder's entries, folders
 * first; and download keys that stand for a file's bytes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Shares {
    private Shares() {}

    private static final Map<String, String> IDS = new ConcurrentHashMap<>();
    private static final Map<String, File> FILES = new ConcurrentHashMap<>();
    private static final Map<String, File> KEYS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(4000);

    static String id(File f) {
        return IDS.computeIfAbsent(canon(f), p -> {
            String id = String.valueOf(NEXT.incrementAndGet());
            FILES.put(id, new File(p));
            return id;
        });
    }

    /** The file or folder of an id, when it lies inside root (or is root). */
    static File file(String id, File root) {
        File f = id == null ? null : FILES.get(id);
        return f != null && inside(root, f) ? f : null;
    }

    static boolean inside(File root, File f) {
        String r = canon(root), p = canon(f);
        return p.equals(r) || p.startsWith(r + File.separator);
    }

    /** "/a/b.mp4" for root/a/b.mp4, "/" for root itself. */
    static String path(File root, File f) {
        String rel = canon(f).substring(canon(root).length()).replace(File.separatorChar, '/');
        return rel.isEmpty() ? "/" : rel;
    }

    static List<File> children(File dir) {
        File[] a = dir == null ? null : dir.listFiles();
        List<File> out = new ArrayList<>(a == null ? List.of() : Arrays.asList(a));
        out.sort((x, y) -> x.isDirectory() != y.isDirectory() ? (x.isDirectory() ? -1 : 1) : x.getName().compareTo(y.getName()));
        return out;
    }

    /** A download key's bytes (the path after its first segment), or 404. */
    static void download(HttpExchange ex) throws IOException {
        String p = ex.getRequestURI().getPath();
        File f = keyed(p.substring(p.indexOf('/', 1) + 1));
        if (f == null) StubServer.send(ex, 404, "text/plain", "gone");
        else StubServer.file(ex, f, "application/octet-stream");
    }

    static String key(File f) {
        String k = UUID.randomUUID().toString().replace("-", "");
        KEYS.put(k, f);
        return k;
    }

    static File keyed(String key) { return key == null ? null : KEYS.get(key); }

    private static String canon(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }
}
