/*
 * Stand-in: Baidu pan (https://pan.baidu.com, downloads on d.pcs.baidu.com). Shares by short URL
 * over a folder, with or without an extraction code: share/verify checks the code, answers randsk
 * and sets it as BDCLND, which shorturlinfo, share/list and share/transfer then want (cookie or
 * sekey). Users are known by their BDUSS cookie, each with an own drive folder:
 * gettemplatevariable (username, bdstoken, signs), api/list, api/download (dlink), share/transfer
 * (copies shared files and folders into the own drive, a taken name gets "(1)") and the dlink host
 * (the owner's BDUSS and the netdisk User-Agent, bytes with Range). An unknown short URL redirects
 * to the wap error page.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BaiduPan {
    private static final class Share { String pwd, randsk, id, uk; File dir; }
    private static final class User { String name, bdstoken, sign1, sign3, timestamp; File own; }

    private final Map<String, Share> shares = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();

    public BaiduPan() {
        StubServer.register(this::handle, "pan.baidu.com", "d.pcs.baidu.com");
    }

    /** A share at https://pan.baidu.com/s/1{surl}; pwd null for none. */
    public void share(String surl, String pwd, File dir) {
        Share s = new Share();
        s.pwd = pwd;
        s.randsk = UUID.randomUUID().toString().replace("-", "");
        s.id = Shares.id(dir);
        s.uk = String.valueOf(1000 + shares.size());
        s.dir = dir;
        shares.put(surl, s);
    }

    /** The account a sign-in leaving BDUSS=bduss stands for, its drive being the folder own. */
    public void user(String bduss, String name, File own) {
        User u = new User();
        u.name = name;
        u.bdstoken = UUID.randomUUID().toString().replace("-", "");
        u.sign1 = UUID.randomUUID().toString();
        u.sign3 = UUID.randomUUID().toString();
        u.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        u.own = own;
        users.put(bduss, u);
    }

    private void handle(HttpExchange ex) throws Exception {
        String p = ex.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(ex);
        User u = users.get(String.valueOf(StubServer.cookie(ex, "BDUSS")));
        JSONObject out = new JSONObject().put("errno", 0);
        if (p.startsWith("/file/")) {
            File f = Shares.keyed(p.substring(6));
            String ua = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
            if (f == null || u == null || !Shares.inside(u.own, f) || !ua.contains("netdisk")) {
                StubServer.send(ex, 403, "text/plain", "forbidden");
            } else {
                StubServer.file(ex, f, "application/octet-stream");
            }
            return;
        }
        if (p.startsWith("/s/1")) {
            Share s = shares.get(p.substring(4));
            if (s == null) {
                ex.getResponseHeaders().set("Location", "https://pan.baidu.com/wap/error?errno=105");
                ex.sendResponseHeaders(302, -1);
            } else {
                // A known short URL answers only an HTML title naming the shared folder here,
                // whereas the real share page is a full page with scripts and data; on the real
                // service, a share with an extraction code is first sent to its verify page.
                StubServer.send(ex, 200, "text/html", "<title>" + s.dir.getName() + "</title>");
            }
            return;
        }
        switch (p) {
            case "/share/verify": {
                Share s = shares.get(String.valueOf(q.get("surl")));
                if (s == null) out.put("errno", 105);
                else if (s.pwd != null && !s.pwd.equals(StubServer.params(StubServer.body(ex)).get("pwd"))) out.put("errno", -9);
                else {
                    ex.getResponseHeaders().add("Set-Cookie", "BDCLND=" + s.randsk + "; Path=/; Domain=.baidu.com");
                    out.put("randsk", s.randsk);
                }
                break;
            }
            case "/api/shorturlinfo": {
                Share s = shares.get(String.valueOf(q.get("shorturl")).substring(1));
                if (s == null) out.put("errno", 105);
                else if (!open(s, ex, q)) out.put("errno", -9);
                else out.put("shareid", s.id).put("uk", s.uk).put("title", s.dir.getName());
                break;
            }
            case "/share/list": {
                Share s = byId(q.get("shareid"));
                File d = s == null ? null : "1".equals(q.get("root")) ? s.dir : new File(s.dir, String.valueOf(q.get("dir")));
                if (s == null || !s.uk.equals(q.get("uk"))) out.put("errno", 105);
                else if (!open(s, ex, q)) out.put("errno", -9);
                else if (!Shares.inside(s.dir, d) || !d.isDirectory()) out.put("errno", 2);
                else out.put("list", list(s.dir, d));
                break;
            }
            case "/api/gettemplatevariable":
                if (u == null) out.put("errno", -6);
                else out.put("result", new JSONObject().put("username", u.name).put("loginstate", 1)
                        .put("bdstoken", u.bdstoken).put("sign1", u.sign1).put("sign2", "")
                        .put("sign3", u.sign3).put("timestamp", u.timestamp));
                break;
            case "/api/list": {
                File d = u == null ? null : new File(u.own, String.valueOf(q.get("dir")));
                if (u == null) out.put("errno", -6);
                else if (!Shares.inside(u.own, d) || !d.isDirectory()) out.put("errno", -9);
                else out.put("list", list(u.own, d));
                break;
            }
            case "/api/download": {
                File f = u == null ? null : Shares.file(new JSONArray(String.valueOf(q.get("fidlist"))).optString(0), u.own);
                if (u == null) out.put("errno", -6);
                else if (f == null || !f.isFile() || String.valueOf(q.get("sign")).isEmpty()) out.put("errno", 2);
                else out.put("dlink", new JSONArray().put(new JSONObject().put("fs_id", Long.parseLong(Shares.id(f)))
                        .put("dlink", "https://d.pcs.baidu.com/file/" + Shares.key(f) + "?fid=" + Shares.id(f))));
                break;
            }
            case "/share/transfer": {
                Share s = byId(q.get("shareid"));
                Map<String, String> form = StubServer.params(StubServer.body(ex));
                if (u == null || !u.bdstoken.equals(q.get("bdstoken"))) out.put("errno", -6);
                else if (s == null) out.put("errno", 105);
                else if (!s.randsk.equals(q.get("sekey")) && s.pwd != null) out.put("errno", -9);
                else transfer(s, u, form, out);
                break;
            }
            default:
                StubServer.send(ex, 404, "text/plain", "no such page");
                return;
        }
        StubServer.json(ex, out);
    }

    private static boolean open(Share s, HttpExchange ex, Map<String, String> q) {
        return s.pwd == null || s.randsk.equals(StubServer.cookie(ex, "BDCLND")) || s.randsk.equals(q.get("sekey"));
    }

    private Share byId(String id) {
        for (Share s : shares.values()) if (s.id.equals(id)) return s;
        return null;
    }

    private static JSONArray list(File root, File dir) throws Exception {
        JSONArray a = new JSONArray();
        for (File f : Shares.children(dir)) {
            a.put(new JSONObject().put("fs_id", Long.parseLong(Shares.id(f))).put("path", Shares.path(root, f))
                    .put("server_filename", f.getName()).put("isdir", f.isDirectory() ? 1 : 0)
                    .put("size", f.isDirectory() ? 0 : f.length()));
        }
        return a;
    }

    /**
     * Copies the listed ids (fsidlist) or paths (filelist) under path in the own drive; the
     * copies are listed in extra.list (to, to_fs_id).
     */
    private static void transfer(Share s, User u, Map<String, String> form, JSONObject out) throws Exception {
        boolean byId = form.containsKey("fsidlist");
        JSONArray items = new JSONArray(String.valueOf(form.get(byId ? "fsidlist" : "filelist")));
        File to = new File(u.own, String.valueOf(form.get("path")));
        File[] src = new File[items.length()];
        boolean ok = Shares.inside(u.own, to) && to.isDirectory();
        for (int i = 0; i < src.length; i++) {
            src[i] = byId ? Shares.file(items.optString(i), s.dir) : new File(s.dir, items.optString(i));
            ok &= src[i] != null && src[i].exists() && Shares.inside(s.dir, src[i]);
        }
        if (!ok) { out.put("errno", 2); return; }
        JSONArray copies = new JSONArray();
        for (File f : src) {
            File dst = free(to, f.getName());
            copy(f, dst);
            copies.put(new JSONObject().put("to", Shares.path(u.own, dst)).put("to_fs_id", Long.parseLong(Shares.id(dst))));
        }
        out.put("extra", new JSONObject().put("list", copies));
    }

    private static File free(File dir, String name) {
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.');
        for (int n = 1; f.exists(); n++) {
            f = new File(dir, dot > 0 ? name.substring(0, dot) + "(" + n + ")" + name.substring(dot) : name + "(" + n + ")");
        }
        return f;
    }

    private static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File c : Shares.children(src)) copy(c, new File(dst, c.getName()));
        } else {
            Files.copy(src.toPath(), dst.toPath());
        }
    }
}
