/*
 * Stand-in: the Aliyun drive API (api.aliyundrive.com), JSON POSTs. token/refresh trades an
 * account's refresh_token for an access token (sent back as "Authorization: Bearer"), its drive
 * id and nickname; 401 for an unknown access token. Shares: get_share_token checks the code and
 * gives a share token (X-Share-Token) for list_by_share and, with a signed-in user,
 * get_share_link_download_url. The own drive: file/list, get_download_url, recyclebin/trash.
 * Listings go by marker (the offset of the next item), 100 at most per call.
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

public final class AliyunStub extends Drive {
    private final Map<String, Account> access = new ConcurrentHashMap<>();
    private final Map<String, String> shareTokens = new ConcurrentHashMap<>();

    public AliyunStub() { StubServer.register(this::serve, "api.aliyundrive.com"); }

    private void serve(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        JSONObject in = new JSONObject(StubServer.body(ex));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Account me = auth == null ? null : access.get(auth.replace("Bearer ", ""));
        String share = shareTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Share-Token")));
        JSONObject out = new JSONObject();
        if (path.equals("/token/refresh")) {
            Account a = accounts.get(in.optString("refresh_token"));
            if (a == null) { fail(ex, 400, "InvalidParameter.RefreshToken", "refresh_token 无效"); return; }
            String at = UUID.randomUUID().toString();
            // The access tokens stored here never expire in this stub, although the reply says
            // expires_in 7200; the real service stops accepting an access token once its lifetime
            // has passed.
            access.put(at, a);
            out.put("access_token", at).put("refresh_token", in.optString("refresh_token")).put("expires_in", 7200)
                .put("default_drive_id", "d-" + a.name.hashCode()).put("nick_name", a.name);
        } else if (path.equals("/v2/share_link/get_share_token")) {
            Share s = shares.get(in.optString("share_id"));
            if (s == null) { fail(ex, 404, "ShareLink.NotFound", "分享不存在"); return; }
            if (!s.code.equals(in.optString("share_pwd"))) { fail(ex, 400, "ShareLink.Forbidden", "提取码错误"); return; }
            String st = UUID.randomUUID().toString();
            shareTokens.put(st, in.optString("share_id"));
            out.put("share_token", st).put("expires_in", 7200);
        } else if (path.equals("/adrive/v2/file/list_by_share")) {
            if (share == null || !share.equals(in.optString("share_id"))) { fail(ex, 401, "ShareTokenInvalid", "share_token 无效"); return; }
            list(out, shares.get(share).root, in);
        } else if (path.equals("/v2/file/get_share_link_download_url")) {
            if (share == null || me == null) { fail(ex, 401, "AccessTokenInvalid", "请先登录"); return; }
            File f = file(shares.get(share).root, in.optString("file_id"));
            if (f == null) { fail(ex, 404, "NotFound.File", "文件不存在"); return; }
            out.put("download_url", DlHost.link(f));
        } else if (me == null) {
            fail(ex, 401, "AccessTokenInvalid", "AccessToken is invalid");
            return;
        } else if (path.equals("/adrive/v3/file/list")) {
            list(out, me.root, in);
        } else if (path.equals("/v2/file/get_download_url")) {
            File f = file(me.root, in.optString("file_id"));
            if (f == null) { fail(ex, 404, "NotFound.File", "文件不存在"); return; }
            out.put("url", DlHost.link(f));
        } else if (path.equals("/v2/recyclebin/trash")) {
            delete(me.root, in.optString("file_id"));
        } else {
            StubServer.send(ex, 404, "text/plain", "no such call");
            return;
        }
        StubServer.json(ex, out);
    }

    private void list(JSONObject out, File root, JSONObject in) throws JSONException {
        List<File> all = Shares.children(file(root, in.optString("parent_file_id")));
        int from = in.optString("marker").isEmpty() ? 0 : Integer.parseInt(in.optString("marker"));
        int n = Math.min(100, in.optInt("limit", 100));
        JSONArray items = new JSONArray();
        for (File f : page(all, from, n)) {
            items.put(new JSONObject().put("file_id", id(root, f)).put("name", f.getName())
                .put("type", f.isDirectory() ? "folder" : "file").put("size", f.isDirectory() ? 0 : f.length()));
        }
        out.put("items", items).put("next_marker", from + n < all.size() ? String.valueOf(from + n) : "");
    }

    private static void fail(HttpExchange ex, int status, String code, String msg) throws IOException, JSONException {
        StubServer.send(ex, status, "application/json", new JSONObject().put("code", code).put("message", msg).toString());
    }
}
