/*
 * Stand-in: the update server (https://update-server.example) that UpdateChecker asks for the
 * newest version and XUpdate downloads from. It holds a folder: the .apk there with the highest
 * versionCode is the version it offers (read from the package itself with aapt), notes.txt beside
 * it gives the notes, one per line. /api/tpyunzs/version answers {code, message, update:
 * {versionCode, versionName, downloadUrl, size, notes}} (no update when the folder holds no
 * package); /files/<name> serves the package with Range.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    static final String HOST = "update-server.example";
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static final Pattern BADGING = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'");

    private final File dir;

    private UpdateServer(File dir) { this.dir = dir; }

    /** How many version questions it has answered. */
    private final AtomicInteger asked = new AtomicInteger();

    /** Answers for the update server from now on, offering what dir holds. */
    public static UpdateServer serve(File dir) {
        UpdateServer s = new UpdateServer(dir);
        StubServer.register(s::handle, HOST);
        return s;
    }

    public int asked() { return asked.get(); }

    /** Builds a real package (manifest only) for the given package name and version, with aapt. */
    public static File pack(File dir, String fileName, String pkg, int code, String name) throws Exception {
        File work = Files.createTempDirectory("pack").toFile();
        File manifest = new File(work, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + code + "\" android:versionName=\"" + name
                + "\"><application/></manifest>");
        File out = new File(dir, fileName);
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F", out.getPath());
        return out;
    }

    private void handle(HttpExchange ex) throws IOException, org.json.JSONException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/tpyunzs/version")) {
            asked.incrementAndGet();
            JSONObject out = new JSONObject().put("code", 0).put("message", "ok");
            File best = null; Matcher bestM = null;
            File[] fs = dir.listFiles((d, n) -> n.endsWith(".apk"));
            for (File f : fs == null ? new File[0] : fs) {
                Matcher m = BADGING.matcher(run("aapt", "dump", "badging", f.getPath()));
                if (m.find() && (bestM == null || Integer.parseInt(m.group(1)) > Integer.parseInt(bestM.group(1)))) {
                    best = f; bestM = m;
                }
            }
            if (best != null) {
                JSONArray notes = new JSONArray();
                File nf = new File(dir, "notes.txt");
                if (nf.isFile()) for (String l : Files.readAllLines(nf.toPath(), StandardCharsets.UTF_8)) notes.put(l);
                out.put("update", new JSONObject().put("versionCode", Integer.parseInt(bestM.group(1)))
                        .put("versionName", bestM.group(2)).put("size", best.length()).put("notes", notes)
                        .put("downloadUrl", "https://" + HOST + "/files/" + best.getName()));
            }
            StubServer.json(ex, out);
        } else if (path.startsWith("/files/") && path.indexOf('/', 7) < 0) {
            StubServer.file(ex, new File(dir, path.substring(7)), "application/vnd.android.package-archive");
        } else {
            StubServer.send(ex, 404, "text/plain", "no such path");
        }
    }

    private static String run(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
        } catch (InterruptedException e) { throw new IOException(e); }
        return out;
    }
}
