/*
 * Stand-in: the app API's error-report endpoint that XCrash.uploadSync posts log entries to
 * (POST {base}/api/errors, JSON {tag, version, entry}). It keeps every report it receives as a
 * file in its folder, numbered in arrival order, and answers the usual envelope.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class ErrorSink {
    private final File dir;

    private ErrorSink(File dir) { this.dir = dir; }

    public static void serve(File dir) {
        StubServer.register(new ErrorSink(dir)::handle, "api.example/api/errors");
    }

    private synchronized void handle(HttpExchange ex) throws IOException, org.json.JSONException {
        if (!"POST".equals(ex.getRequestMethod())) { StubServer.send(ex, 405, "text/plain", "POST only"); return; }
        JSONObject report = new JSONObject(StubServer.body(ex));
        String[] kept = dir.list();
        File f = new File(dir, (kept == null ? 0 : kept.length) + ".json");
        // Written beside and moved in, so a kept report is always whole.
        File tmp = new File(dir.getParentFile(), dir.getName() + ".part");
        Files.writeString(tmp.toPath(), report.toString(), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
        StubServer.json(ex, new JSONObject().put("code", 0).put("message", "ok"));
    }
}
