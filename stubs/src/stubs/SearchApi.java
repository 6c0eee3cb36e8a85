/*
 * Stand-in: the app API's drive search (GET {base}/api/search?kw=…) that SearchScreen calls. Its
 * catalogue is a file of shares, one per line: title, drive, link and extraction code separated
 * by tabs (the code may be empty). It answers the envelope of the video API, {code, message,
 * data}, data being every share whose title holds the keyword (case-insensitive); none found is
 * an empty list, and no keyword is an error.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public final class SearchApi {
    private final File catalogue;

    private SearchApi(File catalogue) { this.catalogue = catalogue; }

    public static void serve(File catalogue) {
        StubServer.register(new SearchApi(catalogue)::handle, "api.example/api/search");
    }

    private void handle(HttpExchange ex) throws IOException, org.json.JSONException {
        String kw = StubServer.query(ex).getOrDefault("kw", "").trim().toLowerCase(Locale.ROOT);
        if (kw.isEmpty()) {
            StubServer.send(ex, 400, "application/json", new JSONObject().put("code", 400).put("message", "缺少关键词").toString());
            return;
        }
        JSONArray hits = new JSONArray();
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            String[] c = line.split("\t", -1);
            if (c.length < 3 || !c[0].toLowerCase(Locale.ROOT).contains(kw)) continue;
            hits.put(new JSONObject().put("title", c[0]).put("drive", c[1]).put("link", c[2])
                    .put("code", c.length > 3 ? c[3] : ""));
        }
        StubServer.json(ex, new JSONObject().put("code", 0).put("message", "ok").put("data", hits));
    }
}
