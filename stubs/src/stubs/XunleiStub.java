/*
 * Stand-in: the Xunlei drive API (api-pan.xunlei.com). The account is the one whose xlly_s cookie
 * the request sends. Every call but captcha/init needs x-captcha-token holding a token that
 * captcha/init gave for the same account and device (401 "captcha_invalid" otherwise). captcha/init
 * gives a token, or, for an account that must pass a human check (check), the address of that
 * check instead of a token; pass() is the check being passed on the site. Shares: share (code
 * checked) gives a pass_code_token, share/detail lists, share/restore copies files into the
 * account's own folder. The own drive: user/me, files (list, one file's web_content_link),
 * files:batchTrash. Listings go by page_token (the offset of the next item).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XunleiStub extends Drive {
    /** captcha token → account key + device */
    private final Map<String, String> captcha = new ConcurrentHashMap<>();
    private final Map<String, String> passTokens = new ConcurrentHashMap<>();

    public XunleiStub() { StubServer.register(this::serve, "api-pan.xunlei.com"); }

    /** The account must pass a human check: its tokens stop working. */
    public void check(String key) {
        accounts.get(key).check = true;
        captcha.values().removeIf(v -> v.startsWith(key + "|"));
    }

    public void pass(String key) { accounts.get(key).check = false; }

    private void serve(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StubServer.query(ex);
        JSONObject in = "POST".equals(ex.getRequestMethod()) ? new JSONObject(StubServer.body(ex)) : new JSONObject();
        String key = StubServer.cookie(ex, "xlly_s");
        Account me = key == null ? null : accounts.get(key);
        String who = key + "|" + ex.getRequestHeaders().getFirst("x-device-id");
        JSONObject out = new JSONObject();
        if (path.equals("/v1/shield/captcha/init")) {
            if (me != null && me.check) {
                out.put("url", "https://pan.xunlei.com/captcha?device=" + in.optString("device_id"));
            } else {
                String t = UUID.randomUUID().toString();
                captcha.put(t, who);
                out.put("captcha_token", t).put("expires_in", 300);
            }
            StubServer.json(ex, out);
            return;
        }
        if (!who.equals(captcha.get(String.valueOf(ex.getRequestHeaders().getFirst("x-captcha-token"))))) {
            fail(ex, 401, "captcha_invalid", "验证码无效");
            return;
        }
        if (path.equals("/drive/v1/share")) {
            Share s = shares.get(q.get("share_id"));
            if (s == null) { fail(ex, 404, "share_not_found", "分享不存在"); return; }
            if (!s.code.equals(q.getOrDefault("pass_code", ""))) { fail(ex, 400, "pass_code_error", "提取码错误"); return; }
            String t = UUID.randomUUID().toString();
            passTokens.put(t, q.get("share_id"));
            out.put("share_status", "OK").put("pass_code_token", t);
        } else if (path.equals("/drive/v1/share/detail")) {
            String id = q.get("share_id");
            if (!id.equals(passTokens.get(q.get("pass_code_token")))) { fail(ex, 403, "pass_code_token_invalid", "提取码已失效"); return; }
            list(out, shares.get(id).root, q.get("parent_id"), q);
        } else if (me == null) {
            fail(ex, 401, "unauthenticated", "未登录");
            return;
        } else if (path.equals("/drive/v1/share/restore")) {
            String id = in.optString("share_id");
            if (!id.equals(passTokens.get(in.optString("pass_code_token")))) { fail(ex, 403, "pass_code_token_invalid", "提取码已失效"); return; }
            JSONArray ids = in.getJSONArray("file_ids"), copies = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                File f = file(shares.get(id).root, ids.getString(i));
                File copy = new File(me.root, UUID.randomUUID().toString().substring(0, 8) + "-" + f.getName());
                Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                copies.put(id(me.root, copy));
            }
            out.put("file_ids", copies);
        } else if (path.equals("/v1/user/me")) {
            out.put("sub", "u" + Math.abs(key.hashCode())).put("name", me.name);
        } else if (path.equals("/drive/v1/files")) {
            list(out, me.root, q.get("parent_id"), q);
        } else if (path.startsWith("/drive/v1/files/")) {
            File f = file(me.root, path.substring("/drive/v1/files/".length()));
            if (f == null) { fail(ex, 404, "file_not_found", "文件不存在"); return; }
            out.put("id", id(me.root, f)).put("name", f.getName()).put("web_content_link", DlHost.link(f));
        } else if (path.equals("/drive/v1/files:batchTrash")) {
            JSONArray ids = in.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) delete(me.root, ids.getString(i));
        } else {
            StubServer.send(ex, 404, "text/plain", "no such call");
            return;
        }
        StubServer.json(ex, out);
    }

    private void list(JSONObject out, File root, String parent, Map<String, String> q) throws JSONException {
        List<File> all = Shares.children(file(root, parent));
        String tok = q.getOrDefault("page_token", "");
        int from = tok.isEmpty() ? 0 : Integer.parseInt(tok);
        int n = Math.min(100, Integer.parseInt(q.getOrDefault("limit", "100")));
        JSONArray files = new JSONArray();
        for (File f : page(all, from, n)) {
            files.put(new JSONObject().put("id", id(root, f)).put("name", f.getName())
                .put("kind", f.isDirectory() ? "drive#folder" : "drive#file")
                .put("size", String.valueOf(f.isDirectory() ? 0 : f.length())));
        }
        out.put("files", files).put("next_page_token", from + n < all.size() ? String.valueOf(from + n) : "");
    }

    private static void fail(HttpExchange ex, int status, String error, String msg) throws IOException, JSONException {
        StubServer.send(ex, status, "application/json",
            new JSONObject().put("error", error).put("error_code", status).put("error_description", msg).toString());
    }
}
