/*
 * Stand-in: 123 云盘 shares (https://www.123pan.com/s/{key}) over a folder of files with
 * subfolders, with or without an extraction code. share/get lists the root (ParentFileId 0) or a
 * folder of the share by its FileId, checking the code each time; share/download/info answers a
 * file's DownloadURL, under /dl/ here, which serves the bytes with Range. Answers are
 * {code, message, data}; a wrong code or an unknown share is a non-zero code with its message.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Pan123 {
    /** key → {folder, code or null} */
    private final Map<String, Object[]> shares = new ConcurrentHashMap<>();

    public Pan123() {
        StubServer.register(this::handle, "www.123pan.com");
        StubServer.register(Shares::download, "www.123pan.com/dl/");
    }

    public void share(String key, String pwd, File dir) { shares.put(key, new Object[]{dir, pwd}); }

    private void handle(HttpExchange ex) throws Exception {
        String p = ex.getRequestURI().getPath();
        boolean list = p.equals("/b/api/share/get");
        if (!list && !p.equals("/b/api/share/download/info")) { StubServer.send(ex, 404, "text/plain", "no such page"); return; }
        Map<String, String> q = StubServer.query(ex);
        JSONObject b = list ? null : new JSONObject(StubServer.body(ex));
        Object[] s = shares.get(String.valueOf(list ? q.get("shareKey") : b.optString("ShareKey")));
        String pwd = list ? q.get("SharePwd") : b.optString("SharePwd");
        JSONObject out = new JSONObject().put("code", 0).put("message", "ok");
        if (s == null) out.put("code", 5103).put("message", "分享不存在或已失效");
        else if (s[1] != null && !s[1].equals(pwd)) out.put("code", 5103).put("message", "提取码错误");
        else if (list) {
            String parent = String.valueOf(q.get("ParentFileId"));
            File d = "0".equals(parent) ? (File) s[0] : Shares.file(parent, (File) s[0]);
            if (d == null || !d.isDirectory()) out.put("code", 5113).put("message", "文件夹不存在");
            else {
                JSONArray a = new JSONArray();
                for (File f : Shares.children(d)) {
                    a.put(new JSONObject().put("FileId", Long.parseLong(Shares.id(f))).put("FileName", f.getName())
                            .put("Type", f.isDirectory() ? 1 : 0).put("Size", f.isDirectory() ? 0 : f.length()));
                }
                out.put("data", new JSONObject().put("InfoList", a).put("Next", "-1"));
            }
        } else {
            File f = Shares.file(b.optString("FileID"), (File) s[0]);
            if (f == null || !f.isFile()) out.put("code", 5113).put("message", "文件不存在");
            else out.put("data", new JSONObject().put("DownloadURL", "https://www.123pan.com/dl/" + Shares.key(f)));
        }
        StubServer.json(ex, out);
    }
}
