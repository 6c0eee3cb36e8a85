/*
 * Stand-in: the Quark and UC drive APIs (/1/clouddrive/... on PanKind.apiBase, /account/info on
 * the site), one instance per drive. Answers are the {code, message, data, metadata} envelope.
 * Shares: token (code checked: 41004 none given, 41006 wrong, 41008 unknown) → stoken; detail lists
 * a folder by _page/_size with metadata._total and gives each file a share_fid_token; download
 * takes fids with their tokens (checked) and the stoken. The own drive (file/sort, download,
 * delete) and the nickname belong to the account named by the __pus cookie (31001 without one).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UcproStub extends Drive {
    private final Map<String, String> stokens = new ConcurrentHashMap<>();

    private UcproStub(String api, String site) { StubServer.register(this::serve, api, site + "/account"); }

    public static UcproStub quark() { return new UcproStub("drive-pc.quark.cn", "pan.quark.cn"); }

    public static UcproStub uc() { return new UcproStub("pc-api.uc.cn", "drive.uc.cn"); }

    private static String token(String share, String fid) { return Integer.toHexString((share + "/" + fid).hashCode()); }

    private void serve(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(ex);
        JSONObject in = "POST".equals(ex.getRequestMethod()) ? new JSONObject(StubServer.body(ex)) : new JSONObject();
        String pus = StubServer.cookie(ex, "__pus");
        Account me = pus == null ? null : accounts.get(pus);
        JSONObject out = new JSONObject().put("status", 200).put("code", 0).put("message", "ok");
        if (path.endsWith("/account/info")) {
            if (me == null) { fail(ex, 31001, "not login"); return; }
            out.put("data", new JSONObject().put("nickname", me.name));
        } else if (path.endsWith("/share/sharepage/token")) {
            Share s = shares.get(in.optString("pwd_id"));
            String code = in.optString("passcode");
            if (s == null) { fail(ex, 41008, "share not found"); return; }
            if (!s.code.isEmpty() && code.isEmpty()) { fail(ex, 41004, "need passcode"); return; }
            if (!s.code.equals(code)) { fail(ex, 41006, "wrong passcode"); return; }
            String st = UUID.randomUUID().toString();
            stokens.put(st, in.optString("pwd_id"));
            out.put("data", new JSONObject().put("stoken", st));
        } else if (path.endsWith("/share/sharepage/detail")) {
            String id = q.get("pwd_id");
            if (!id.equals(stokens.get(q.get("stoken")))) { fail(ex, 41008, "bad stoken"); return; }
            list(out, shares.get(id).root, q, id);
        } else if (path.endsWith("/file/sort")) {
            if (me == null) { fail(ex, 31001, "not login"); return; }
            list(out, me.root, q, null);
        } else if (path.endsWith("/file/download")) {
            String share = in.optString("pwd_id", null);
            File root;
            if (share != null) {
                if (!share.equals(stokens.get(in.optString("stoken")))) { fail(ex, 41008, "bad stoken"); return; }
                root = shares.get(share).root;
            } else if (me == null) { fail(ex, 31001, "not login"); return; } else root = me.root;
            JSONArray fids = in.getJSONArray("fids"), data = new JSONArray();
            for (int i = 0; i < fids.length(); i++) {
                String fid = fids.getString(i);
                File f = file(root, fid);
                if (f == null || f.isDirectory()) continue;
                if (share != null && !token(share, fid).equals(in.getJSONArray("fids_token").optString(i))) {
                    fail(ex, 41013, "bad fid token"); return;
                }
                data.put(new JSONObject().put("fid", fid).put("download_url", DlHost.link(f)));
            }
            out.put("data", data);
        } else if (path.endsWith("/file/delete")) {
            if (me == null) { fail(ex, 31001, "not login"); return; }
            JSONArray fids = in.getJSONArray("filelist");
            for (int i = 0; i < fids.length(); i++) delete(me.root, fids.getString(i));
        } else {
            StubServer.send(ex, 404, "text/plain", "no such call");
            return;
        }
        StubServer.json(ex, out);
    }

    private void list(JSONObject out, File root, Map<String, String> q, String share) throws JSONException {
        File dir = file(root, q.getOrDefault("pdir_fid", "0"));
        List<File> all = Shares.children(dir);
        int size = Integer.parseInt(q.getOrDefault("_size", "50"));
        int page = Integer.parseInt(q.getOrDefault("_page", "1"));
        JSONArray items = new JSONArray();
        for (File f : page(all, (page - 1) * size, size)) {
            String fid = id(root, f);
            items.put(new JSONObject().put("fid", fid).put("file_name", f.getName()).put("dir", f.isDirectory())
                .put("size", f.isDirectory() ? 0 : f.length()).put("share_fid_token", share == null ? "" : token(share, fid)));
        }
        out.put("data", new JSONObject().put("list", items)).put("metadata", new JSONObject().put("_total", all.size()));
    }

    private static void fail(HttpExchange ex, int code, String msg) throws IOException, JSONException {
        StubServer.send(ex, 400, "application/json",
            new JSONObject().put("status", 400).put("code", code).put("message", msg).toString());
    }
}
