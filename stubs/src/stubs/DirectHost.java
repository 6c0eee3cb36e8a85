/*
 * Stand-in: a plain download host for the direct links pasted into 直连通道 (direct.example). It
 * serves the files of one folder by path, whole or by Range (206, or 416 past the end), and keeps
 * the Range header of every request it answered, per path.
 */
package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DirectHost {
    /** "path Range" for each request, in the order they came. */
    public static final List<String> SEEN = new ArrayList<>();

    private DirectHost() {}

    public static void serve(File root) {
        synchronized (SEEN) { SEEN.clear(); }
        StubServer.register(ex -> {
            String path = ex.getRequestURI().getPath();
            synchronized (SEEN) { SEEN.add(path + " " + ex.getRequestHeaders().getFirst("Range")); }
            StubServer.file(ex, new File(root, path), "application/octet-stream");
        }, "direct.example");
    }
}
