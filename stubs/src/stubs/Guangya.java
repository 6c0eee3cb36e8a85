/*
 * Stand-in: 光鸭云盘 shares (https://www.guangyapan.com/s/{code}) over a folder of files with
 * subfolders, with or without an extraction code. share/info checks the code and hands out a
 * token for the share; share/list lists its root (parent 0) or a folder by id; share/download
 * answers a file's url, under /dl/ here, which serves the bytes with Range. Answers are
 * {code, message, data}; a wrong code, an unknown share or token is a non-zero code.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Guangya {
    /** code → {folder, code or null} */
    private final Map<String, Object[]> shares = new ConcurrentHashMap<>();
    /** token → folder of the share it opened */
    private final Map<String, File> tokens = new ConcurrentHashMap<>();

    public Guangya() {
        StubServer.register(this::handle, "www.guangyapan.com");
        StubServer.register(Shares::download, "www.guangyapan.com/dl/");
    }

    public void share(String code, String pwd, File dir) { shares.put(code, new Object[]{dir, pwd}); }

    private void handle(HttpExchange ex) throws Exception {
        String p = ex.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(ex);
        JSONObject out = new JSONObject().put("code", 0).put("message", "ok");
        File root = tokens.get(String.valueOf(q.get("token")));
        if (p.equals("/api/share/info")) {
            Object[] s = shares.get(String.valueOf(q.get("code")));
            if (s == null) out.put("code", 404).put("message", "分享不存在或已失效");
            else if (s[1] != null && !s[1].equals(q.get("pwd"))) out.put("code", 403).put("message", "提取码错误");
            else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, (File) s[0]);
                out.put("data", new JSONObject().put("token", token).put("title", ((File) s[0]).getName()));
            }
        } else if (root == null) {
            out.put("code", 401).put("message", "分享凭证失效，重新打开分享");
        } else if (p.equals("/api/share/list")) {
            String parent = String.valueOf(q.get("parent"));
            File d = "0".equals(parent) ? root : Shares.file(parent, root);
            if (d == null || !d.isDirectory()) out.put("code", 404).put("message", "文件夹不存在");
            else {
                JSONArray a = new JSONArray();
                for (File f : Shares.children(d)) {
                    a.put(new JSONObject().put("id", Shares.id(f)).put("name", f.getName())
                            .put("dir", f.isDirectory()).put("size", f.isDirectory() ? 0 : f.length()));
                }
                out.put("data", new JSONObject().put("list", a));
            }
        } else if (p.equals("/api/share/download")) {
            File f = Shares.file(q.get("id"), root);
            if (f == null || !f.isFile()) out.put("code", 404).put("message", "文件不存在");
            else out.put("data", new JSONObject().put("url", "https://www.guangyapan.com/dl/" + Shares.key(f)));
        } else {
            StubServer.send(ex, 404, "text/plain", "no such page");
            return;
        }
        StubServer.json(ex, out);
    }
}
