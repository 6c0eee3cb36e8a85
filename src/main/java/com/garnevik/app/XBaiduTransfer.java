/*
 * Copies items from a Baidu shared link into the root folder of the logged-in user's Baidu
 * netdisk. start runs transfer on a worker thread and posts the outcome to the main looper.
 * transfer checks the session and fetches a bdstoken. It then maps nodes to fs_id values, listing
 * parent folders to find ids for directories, and posts them in batches to the share transfer
 * endpoint. If ids cannot be resolved, or a batch is rejected with errno=2, the nodes are resent
 * as paths; requests go through PanApi's private call method when it exists, otherwise through
 * request here.
 */
package com.garnevik.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 百度分享一键转存。优先按 fs_id 转；拿不到 fs_id 则按 path 转。 */
public final class XBaiduTransfer {
    /**
     * Called on the main thread with ok and a success message, or false with an error text; count
     * stays 0 on failure because transfer throws before it is assigned.
     */
    public interface Callback { void done(boolean ok, String msgOrErr, int count); }
    /**
     * Maximum ids or paths per transfer request; for example, 120 items go out as batches of 50,
     * 50 and 20.
     */
    private static final int BATCH = 50;

    private XBaiduTransfer() {}

    public static void start(final Context app, final PanApi.Session session,
                             final List<PanApi.Node> nodes, final Callback cb) {
        // Runs on a named worker thread because transfer does blocking network I/O.
        new Thread(new Runnable() { public void run() {
            int count = 0;
            boolean ok = false;
            String msg;
            try {
                count = transfer(session, nodes);
                ok = true;
                msg = "已转存 " + count + " 项到百度网盘根目录";
            } catch (Throwable e) {
                XErrors.recordThrowable(app, "TRANSFER", "百度分享一键转存失败", e);
                msg = e.getMessage();
                // Falls back to the exception class name so the callback never gets an empty
                // message.
                if (msg == null || msg.length() == 0) msg = e.getClass().getSimpleName();
            }
            final boolean fok = ok; final String fmsg = msg; final int fcount = count;
            // Posting to the main looper makes cb.done run on the UI thread, exactly once per
            // start.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { cb.done(fok, fmsg, fcount); }
            });
        }}, "x-baidu-transfer").start();
    }

    /**
     * Returns the number of items sent in successful batches; every failure is thrown as an
     * exception with a user-facing message.
     */
    public static int transfer(PanApi.Session session, List<PanApi.Node> nodes) throws Exception {
        if (session == null) throw new Exception("百度分享会话已失效，重新解析一次");
        if (!session.loggedIn) throw new Exception("百度账号登录态失效，点「百度账号」重新登录再试");
        // A BDUSS cookie must be present in the login cookies before any request is made.
        if (session.loginCookies == null || session.loginCookies.indexOf("BDUSS=") < 0) {
            throw new Exception("没拿到百度登录 Cookie，点「百度账号」重新登录再试");
        }
        // The token is fetched once and reused for every batch and for the path fallback.
        String bdstoken = bdstoken(session);
        List<String> fsIds;
        try {
            fsIds = resolveIds(session, nodes);
        } catch (Exception e) {
            return transferByPaths(session, nodes, bdstoken);
        }
        if (fsIds.isEmpty()) throw new Exception("这个分享里没有可转存的内容");

        int moved = 0;
        for (int start = 0; start < fsIds.size(); start += BATCH) {
            // subList is a view over fsIds; with 120 ids the windows are [0,50), [50,100) and
            // [100,120).
            List<String> part = fsIds.subList(start, Math.min(start + BATCH, fsIds.size()));
            try {
                transferBatch(session, part, bdstoken);
                moved += part.size();
            } catch (Exception e) {
                String msg = e.getMessage();
                if (msg == null || msg.length() == 0) msg = e.getClass().getSimpleName();
                // checkTransfer puts "errno=2" in its message for that code, so this text test
                // catches a parameter rejection and resends all nodes by path; once a batch has
                // moved items, resending all would copy those again, so the error is reported.
                if (msg.indexOf("errno=2") >= 0 && moved == 0) return transferByPaths(session, nodes, bdstoken);
                // When earlier batches succeeded, the error message reports how many were already
                // moved.
                if (moved > 0) throw new Exception("已转存 " + moved + " 项，剩余失败：" + msg);
                throw e;
            }
        }
        return moved;
    }

    /**
     * Files contribute their fid directly, and files without one are skipped. Folders are looked
     * up in a listing of their parent folder. A null list yields no ids, which transfer reports as
     * empty content.
     */
    private static List<String> resolveIds(PanApi.Session session, List<PanApi.Node> nodes) throws Exception {
        List<String> fsIds = new ArrayList<String>();
        // Caches each parent listing so that sibling folders cost one list call.
        Map<String, Map<String, String>> dirCache = new HashMap<String, Map<String, String>>();
        if (nodes == null) return fsIds;
        for (PanApi.Node node : nodes) {
            if (node == null) continue;
            if (!node.dir) {
                if (node.fid != null && node.fid.length() > 0) fsIds.add(node.fid);
                continue;
            }
            String path = node.path;
            // A missing path becomes "/" plus the name, and a relative path gains a leading slash;
            // "a/b" becomes "/a/b" with parent "/a".
            if (path == null || path.length() == 0) path = "/" + (node.name == null ? "" : node.name);
            if (!path.startsWith("/")) path = "/" + path;
            String parent = parentOf(path);
            Map<String, String> map = dirCache.get(parent);
            if (map == null) { map = listIds(session, parent); dirCache.put(parent, map); }
            String fsId = map.get(path);
            // Falls back to matching by name when the full-path key is absent from the listing.
            if (fsId == null || fsId.length() == 0) fsId = map.get("name:" + (node.name == null ? "" : node.name));
            if (fsId == null || fsId.length() == 0) {
                throw new Exception("没找到文件夹「" + (node.name != null ? node.name : path)
                        + "」的网盘编号，重新解析一次再试");
            }
            fsIds.add(fsId);
        }
        return fsIds;
    }

    /**
     * Builds a lookup where both the normalized path and "name:" plus server_filename map to
     * fs_id. Entries without fs_id are skipped.
     */
    private static Map<String, String> listIds(PanApi.Session session, String dir) throws Exception {
        String d = dir == null || dir.length() == 0 ? "/" : dir;
        // The root folder is requested as "0" rather than "/".
        String safe = "/".equals(d) ? "0" : d;
        JSONObject root = baiduCallList(session, safe);
        int errno = root.optInt("errno", -1);
        // A missing errno counts as -1 and fails the listing.
        if (errno != 0) throw new Exception("读取分享目录失败（errno=" + errno + "）");
        Map<String, String> out = new HashMap<String, String>();
        JSONArray arr = root.optJSONArray("list");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            String path = item.optString("path", "");
            String fsId = item.optString("fs_id", "");
            if (fsId.length() == 0) continue;
            if (path.length() > 0) {
                if (!path.startsWith("/")) path = "/" + path;
                out.put(path, fsId);
            }
            String name = item.optString("server_filename", "");
            if (name.length() > 0) out.put("name:" + name, fsId);
        }
        return out;
    }

    /**
     * Reaches PanApi's private baiduCallList by reflection with a null receiver, so that method
     * must be static; lookup failure becomes a "component unavailable" error.
     */
    private static JSONObject baiduCallList(PanApi.Session session, String dir) throws Exception {
        Method m;
        try {
            m = PanApi.class.getDeclaredMethod("baiduCallList", PanApi.Session.class, String.class);
            m.setAccessible(true);
        } catch (Exception e) { throw new Exception("转存组件不可用：" + e.getClass().getSimpleName()); }
        return invokeJson(m, null, session, dir);
    }

    /**
     * The Referer is the share URL in share context and the disk main page otherwise. If
     * PanApi.call cannot be found, request is used instead.
     */
    private static JSONObject callPan(PanApi.Session session, String method, String url,
                                      String body, boolean shareContext) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "*/*");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Referer", shareContext
                ? (session.shareUrl != null && session.shareUrl.length() > 0 ? session.shareUrl : "https://pan.baidu.com/")
                : "https://pan.baidu.com/disk/main");
        Method m;
        try {
            m = PanApi.class.getDeclaredMethod("call", PanApi.Session.class, String.class,
                    String.class, String.class, Map.class);
            m.setAccessible(true);
        } catch (Exception ignored) {
            return request(session, method, url, body, shareContext);
        }
        return invokeJson(m, null, session, method, url, body, headers);
    }

    /**
     * Unwraps InvocationTargetException so that the callee's own exception and message reach the
     * caller; a non-Exception cause is wrapped. Other failures, including a ClassCastException
     * when the result is not a JSONObject, become "component unavailable".
     */
    private static JSONObject invokeJson(Method m, Object receiver, Object... args) throws Exception {
        try {
            return (JSONObject) m.invoke(receiver, args);
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new Exception(cause != null ? cause : ite);
        } catch (Exception e) {
            throw new Exception("转存组件不可用：" + e.getClass().getSimpleName());
        }
    }

    /**
     * Examples: "/a/b" gives "/a"; "/a" (slash at 0) and "a" (no slash) both give "/".
     */
    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        if (slash <= 0) return "/";
        return path.substring(0, slash);
    }

    /**
     * Sends the ids as a JSON array in fsidlist, with the target path "/", form-encoded.
     */
    private static void transferBatch(PanApi.Session session, List<String> part,
                                      String bdstoken) throws Exception {
        JSONArray arr = new JSONArray();
        for (String id : part) arr.put(id);
        String body = "fsidlist=" + enc(arr.toString()) + "&path=" + enc("/");
        JSONObject resp = callPan(session, "POST", transferUrl(session, bdstoken), body, true);
        checkTransfer(resp);
    }

    /**
     * Normalizes paths the same way as resolveIds, but sends files and folders alike by path in
     * filelist.
     */
    private static int transferByPaths(PanApi.Session session, List<PanApi.Node> nodes,
                                       String bdstoken) throws Exception {
        List<String> paths = new ArrayList<String>();
        if (nodes != null) for (PanApi.Node node : nodes) {
            if (node == null) continue;
            String path = node.path;
            if (path == null || path.length() == 0) path = "/" + (node.name == null ? "" : node.name);
            if (!path.startsWith("/")) path = "/" + path;
            paths.add(path);
        }
        if (paths.isEmpty()) throw new Exception("这个分享里没有可转存的内容");
        int moved = 0;
        for (int start = 0; start < paths.size(); start += BATCH) {
            List<String> part = paths.subList(start, Math.min(start + BATCH, paths.size()));
            JSONArray arr = new JSONArray();
            for (String path : part) arr.put(path);
            String body = "filelist=" + enc(arr.toString()) + "&path=" + enc("/");
            JSONObject resp = callPan(session, "POST", transferUrl(session, bdstoken), body, true);
            checkTransfer(resp);
            moved += part.size();
        }
        return moved;
    }

    /**
     * Share id, uk and sekey come from the session, and null values become empty strings.
     */
    private static String transferUrl(PanApi.Session session, String bdstoken) throws Exception {
        return "https://pan.baidu.com/share/transfer"
                + "?shareid=" + nullToEmpty(session.bdShareId)
                + "&from="    + nullToEmpty(session.bdUk)
                + "&sekey="   + nullToEmpty(session.bdSekey)
                + "&ondup=newcopy&async=1&channel=chunlei&web=1&app_id=250528"
                + "&bdstoken=" + enc(bdstoken) + "&clienttype=0";
    }

    /**
     * errno 0 is success, and a missing errno is -1 and fails. Known codes map to hint messages,
     * and other codes append the trimmed show_msg. The errno 2 text must keep "errno=2" because
     * transfer matches on it.
     */
    private static void checkTransfer(JSONObject resp) throws Exception {
        int errno = resp.optInt("errno", -1);
        if (errno == 0) return;
        String msg = resp.optString("show_msg", "");
        if (msg == null) msg = "";
        msg = msg.trim();
        String tail = msg.length() == 0 ? "" : "：" + msg;
        if (errno == 12) throw new Exception("转存被百度拒绝（errno=12）：可能是网盘空间不足，或单个文件夹超过 500 个文件的上限；清空间或分批转存后再试");
        if (errno == -6) throw new Exception("百度登录态失效（errno=-6），点「百度账号」重新登录");
        if (errno == 105 || errno == 110) throw new Exception("分享已失效或被取消（errno=" + errno + "），让分享者重新生成链接");
        if (errno == 2) throw new Exception("百度拒绝了转存参数（errno=2）");
        throw new Exception("转存失败（errno=" + errno + "）" + tail);
    }

    /**
     * Calls request directly, not PanApi, with the disk main page as Referer. errno -6 maps to a
     * re-login hint, and a missing or empty token also throws.
     */
    private static String bdstoken(PanApi.Session session) throws Exception {
        String url = "https://pan.baidu.com/api/gettemplatevariable"
                + "?fields=%5B%22bdstoken%22%5D&channel=chunlei&clienttype=0&web=1&app_id=250528";
        JSONObject resp = request(session, "GET", url, null, false);
        int errno = resp.optInt("errno", -1);
        if (errno != 0) {
            if (errno == -6) throw new Exception("百度登录态失效（errno=-6），点「百度账号」重新登录");
            throw new Exception("没拿到百度令牌（errno=" + errno + "），稍后再试");
        }
        JSONObject result = resp.optJSONObject("result");
        String token = result == null ? "" : result.optString("bdstoken", "");
        if (token == null || token.length() == 0) throw new Exception("百度没发令牌（bdstoken 为空），重新登录再试");
        return token;
    }

    private static JSONObject request(PanApi.Session session, String method, String url,
                                      String body, boolean shareContext) throws Exception {
        HttpURLConnection con = null;
        try {
            // Timeouts are 15 seconds to connect and 30 seconds to read.
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setInstanceFollowRedirects(true);
            // Cookies come from PanApi.cookieHeader for this URL, falling back to the raw login
            // cookies.
            String cookie = PanApi.cookieHeader(session, url);
            if (cookie == null || cookie.length() == 0) cookie = session.loginCookies;
            if (cookie != null && cookie.length() > 0) con.setRequestProperty("Cookie", cookie);
            con.setRequestProperty("User-Agent", session.ua != null && session.ua.length() > 0 ? session.ua : "Mozilla/5.0");
            con.setRequestProperty("Referer", shareContext
                    ? (session.shareUrl != null && session.shareUrl.length() > 0 ? session.shareUrl : "https://pan.baidu.com/")
                    : "https://pan.baidu.com/disk/main");
            con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            if ("GET".equals(method)) {
                con.setRequestProperty("Accept", "application/json, text/plain, */*");
            } else {
                con.setRequestProperty("Accept", "*/*");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setDoOutput(true);
                byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
                // Fixed-length streaming sends the body with a known Content-Length instead of
                // buffering it.
                con.setFixedLengthStreamingMode(data.length);
                OutputStream os = con.getOutputStream();
                os.write(data);
                os.flush();
                os.close();
            }
            int code = con.getResponseCode();
            // For status 400 and above the error stream is read, so a JSON error body still parses
            // and its errno can be checked.
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            String text = readAll(in);
            if (text == null || text.trim().length() == 0) throw new Exception("百度返回空内容（HTTP " + code + "）");
            try {
                return new JSONObject(text);
            } catch (Exception parseErr) {
                String head = text.trim();
                // Only the first 120 characters of a non-JSON reply go into the message.
                if (head.length() > 120) head = head.substring(0, 120);
                throw new Exception("百度返回的不是数据（HTTP " + code + "，" + head + "）");
            }
        } finally {
            // The connection is always disconnected, and errors from disconnect are swallowed.
            try { if (con != null) con.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Lines are joined without separators, which is harmless for JSON. A null stream yields "",
     * which request reports as empty content.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }

    /**
     * A null input gives ""; otherwise the value is form-encoded as UTF-8.
     */
    private static String enc(String s) throws Exception {
        if (s == null) return "";
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }
}
