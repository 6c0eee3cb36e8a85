/*
 * The share links of seven cloud drives, read one way for 网盘解析 (PanScreen) and for the
 * downloader's takeover (XWebPan): pick the link and its extraction code out of pasted text, tell
 * the family from the link, open the share into a Session, list one folder of it (the root is "0")
 * as Nodes and turn a file Node into a direct link. Quark and UC go through UcproClient, Xunlei
 * through XunleiClient, Lanzou through XLanzou; Baidu, 123 and Guangya speak their web APIs
 * through call, which keeps the cookies a share hands out in the Session. Login state is the WebView's: cookieHosts / loginHosts name the pages where each family
 * keeps its cookies, and the clear / save helpers rewrite them there.
 */
package com.garnevik.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.mitato.downloader.core.FileEntry;
import com.mitato.downloader.core.PanKind;
import com.mitato.downloader.net.UcproClient;
import com.mitato.downloader.net.XunleiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 网盘分享：认链接、开分享、列目录、取直链，以及各家登录 cookie 的存取。 */
final class PanApi {
    private PanApi() {}

    /** A message meant for the user as it stands (wrong code, dead share, login needed…). */
    static final class PanError extends Exception {
        PanError(String message) { super(message); }
    }

    /** One opened share. The public fields are what callers read; the rest is the share's state. */
    static final class Session {
        boolean loggedIn;
        String loginCookies, note, origin, ua, dlUa, shareUrl, bdShareId, bdUk, bdSekey;
        private String family, id, pwd, token, title, jar = "";
        /** The drive client of Quark, UC and Xunlei shares. */
        private com.mitato.downloader.net.PanApi client;
        /** Root listing already fetched while opening (Lanzou, 123). */
        private List<Node> root;
        /** Baidu lists folders by path: fs_id → path of the folders seen so far. */
        private final Map<String, String> paths = new HashMap<>();

        String rootName() { return title != null && !title.isEmpty() ? title : platformName(family) + "分享"; }
    }

    /** A file or folder of a share. fid is the family's own id; path is Baidu's. */
    static final class Node {
        String fid, name, path;
        boolean dir;
        long size;
        /** Quark / UC: the file's share token that its download asks for. */
        private String token;

        boolean audioVideo() { String t = type(); return t.startsWith("video/") || t.startsWith("audio/"); }
        boolean picture() { return type().startsWith("image/"); }

        private String type() {
            String t = Mime.of(name);
            String f = "*/*".equals(t) ? Mime.fallbackOf(name) : null;
            return f != null ? f : t;
        }
    }

    /**
     * family, name, the share link (group 1 is the share id), then the pages whose cookies the
     * family's calls carry.
     */
    private static final String[][] FAMILIES = {
        {"quark", "夸克网盘", "https?://(?:pan\\.)?quark\\.cn/s/([A-Za-z0-9]+)",
                "https://pan.quark.cn", "https://drive-pc.quark.cn"},
        {"uc", "UC 网盘", "https?://drive\\.uc\\.cn/s/([A-Za-z0-9]+)",
                "https://drive.uc.cn", "https://pc-api.uc.cn"},
        {"123", "123 云盘", "https?://(?:www\\.)?123pan\\.com/s/([A-Za-z0-9_-]+)",
                "https://www.123pan.com"},
        {"lanzou", "蓝奏云", "https?://(?:[a-z0-9]+\\.)?lanzou[a-z]?\\.com/([A-Za-z0-9]+)",
                "https://www.lanzoux.com"},
        {"guangya", "光鸭云盘", "https?://(?:www\\.)?guangyapan\\.com/s/([A-Za-z0-9_-]+)",
                "https://www.guangyapan.com"},
        {"xunlei", "迅雷云盘", "https?://pan\\.xunlei\\.com/s/([A-Za-z0-9_-]+)",
                "https://pan.xunlei.com", "https://api-pan.xunlei.com"},
        {"baidu", "百度网盘", "https?://(?:pan|yun)\\.baidu\\.com/(?:s/1|share/init\\?surl=)([A-Za-z0-9_-]+)",
                "https://pan.baidu.com"},
    };

    private static final Pattern LINK = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#@!$&'*+,;=%]+");
    private static final Pattern PWD_PARAM =
            Pattern.compile("[?&](?:pwd|password|passcode)=([A-Za-z0-9]{4})(?=[&#]|$)");
    private static final Pattern CODE = Pattern.compile(
            "(?:提取码|提取碼|访问码|訪問碼|密码|密碼|pwd)\\s*[:：=]?\\s*([A-Za-z0-9]{4})(?![A-Za-z0-9])");
    private static final String SUPPORTED = "现在支持夸克、UC、蓝奏云、123 云盘、光鸭云盘、迅雷云盘、百度网盘的分享链接。";

    // ================= 认链接 =================

    /** The first http(s) link in the text, without trailing punctuation; null when there is none. */
    static String pickLink(String text) {
        if (text == null) return null;
        Matcher m = LINK.matcher(text);
        return m.find() ? m.group().replaceAll("[.,;:!?'*]+$", "") : null;
    }

    /** {link without its pwd= parameter, the code}, or {link, null} when the link carries none. */
    static String[] splitPwd(String link) {
        Matcher m = link == null ? null : PWD_PARAM.matcher(link);
        if (m == null || !m.find()) return new String[]{link, null};
        String tail = link.substring(m.end());
        if (link.charAt(m.start()) == '?' && tail.startsWith("&")) tail = "?" + tail.substring(1);
        return new String[]{link.substring(0, m.start()) + tail, m.group(1)};
    }

    /** A labelled four-character extraction code anywhere in the text, or null. */
    static String pickCode(String text) {
        Matcher m = text == null ? null : CODE.matcher(text);
        return m != null && m.find() ? m.group(1) : null;
    }

    private static String[] row(String family) {
        for (String[] f : FAMILIES) if (f[0].equals(family)) return f;
        return null;
    }

    private static Matcher share(String link) {
        if (link == null) return null;
        for (String[] f : FAMILIES) {
            Matcher m = Pattern.compile(f[2]).matcher(link.trim());
            if (m.lookingAt()) return m;
        }
        return null;
    }

    /** quark, uc, 123, lanzou, guangya, xunlei, baidu, or null for any other link. */
    static String platformOf(String link) {
        Matcher m = share(link);
        if (m == null) return null;
        for (String[] f : FAMILIES) if (f[2].equals(m.pattern().pattern())) return f[0];
        return null;
    }

    static String platformName(String family) {
        String[] f = row(family);
        return f != null ? f[1] : "这家网盘";
    }

    /** The name of a drive whose share links are known but not parsed here, or null. */
    static String knownUnsupported(String link) {
        return link != null && link.matches("https?://(?:www\\.)?(?:aliyundrive|alipan)\\.com/s/.*") ? "阿里云盘" : null;
    }

    static boolean supported(String family) { return row(family) != null; }

    /** What to tell the user about text that holds no share link of a known family. */
    static String unknownMessage(String raw) {
        String link = pickLink(raw);
        String other = knownUnsupported(link);
        return (other != null ? other + "的分享还解析不了。" : link == null ? "没找到分享链接。" : "认不出这是哪家网盘的链接。")
                + "\n" + SUPPORTED;
    }

    // ================= 开分享 / 列目录 / 取直链 =================

    /** Opens the share: checks the code where the family asks for one. cookies are the login's. */
    static Session open(String url, String pwd, String cookies) throws Exception {
        Matcher m = share(url);
        if (m == null) throw new PanError(unknownMessage(url));
        Session s = new Session();
        s.family = platformOf(url);
        s.id = m.group(1);
        s.pwd = pwd == null ? "" : pwd.trim();
        s.loginCookies = cookies == null ? "" : cookies;
        s.loggedIn = loggedIn(s.family, s.loginCookies);
        s.shareUrl = url.trim();
        s.origin = m.group().replaceFirst("^(https?://[^/]+).*$", "$1");
        s.ua = XBaiduDrive.UA;
        switch (s.family) {
            case "baidu": openBaidu(s); break;
            case "lanzou":
                if (s.id.startsWith("b")) s.root = list(s, "0");
                else s.root = Collections.singletonList(node(s.id, XLanzou.resolve(s.origin + "/" + s.id, s.pwd).name, false, 0));
                break;
            case "123": s.root = list(s, "0"); break;
            case "guangya": {
                JSONObject d = data(call(s, "GET", s.origin + "/api/share/info?code=" + enc(s.id) + "&pwd=" + enc(s.pwd), null, null));
                s.token = d.optString("token");
                s.title = d.optString("title");
                break;
            }
            default: {
                PanKind k = kind(s.family);
                s.client = k == PanKind.XUNLEI ? new XunleiClient(app(), s.loginCookies) : new UcproClient(k, s.loginCookies);
                s.loggedIn = s.client.hasLogin();
                s.ua = k.getUa();
                s.token = s.client.shareToken(s.id, s.pwd);
            }
        }
        return s;
    }

    /** One folder of the share; "0" is its root. */
    static List<Node> list(Session s, String fid) throws Exception {
        if ("0".equals(fid) && s.root != null) return s.root;
        List<Node> out = new ArrayList<>();
        switch (s.family) {
            case "baidu": {
                JSONObject r = baiduCallList(s, "0".equals(fid) ? "0" : s.paths.containsKey(fid) ? s.paths.get(fid) : fid);
                int errno = r.optInt("errno", -1);
                if (errno != 0) throw new PanError("读取百度分享目录失败（errno=" + errno + "）");
                JSONArray a = r.optJSONArray("list");
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    Node n = node(o.optString("fs_id"), o.optString("server_filename"), o.optInt("isdir") != 0, o.optLong("size"));
                    n.path = o.optString("path");
                    if (n.dir) s.paths.put(n.fid, n.path);
                    out.add(n);
                }
                break;
            }
            case "lanzou": {
                JSONObject r = call(s, "POST", s.origin + "/filemoreajax.php",
                        "fid=" + enc("0".equals(fid) ? s.id : fid) + "&pg=1&pwd=" + enc(s.pwd), null);
                if (r.optInt("zt") != 1) throw new PanError("蓝奏云：" + r.optString("info", "没给出文件列表"));
                JSONArray d = r.optJSONArray("folder");
                for (int i = 0; d != null && i < d.length(); i++) {
                    out.add(node(d.getJSONObject(i).optString("fol_id"), d.getJSONObject(i).optString("name"), true, 0));
                }
                JSONArray f = r.optJSONArray("text");
                for (int i = 0; f != null && i < f.length(); i++) {
                    JSONObject o = f.getJSONObject(i);
                    out.add(node(o.optString("id"), o.optString("name_all"), false, o.optLong("size")));
                }
                break;
            }
            case "123": {
                JSONArray a = data(call(s, "GET", s.origin + "/b/api/share/get?shareKey=" + enc(s.id) + "&SharePwd="
                        + enc(s.pwd) + "&ParentFileId=" + enc(fid) + "&Page=1&limit=100", null, null)).optJSONArray("InfoList");
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    out.add(node(o.optString("FileId"), o.optString("FileName"), o.optInt("Type") == 1, o.optLong("Size")));
                }
                break;
            }
            case "guangya": {
                JSONArray a = data(call(s, "GET", s.origin + "/api/share/list?token=" + enc(s.token)
                        + "&parent=" + enc(fid), null, null)).optJSONArray("list");
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    out.add(node(o.optString("id"), o.optString("name"), o.optBoolean("dir"), o.optLong("size")));
                }
                break;
            }
            default:
                for (int page = 1; page <= 50; page++) {
                    kotlin.Pair<List<FileEntry>, Boolean> p = s.client.sharePage(s.id, s.token, fid, page);
                    for (FileEntry e : p.getFirst()) {
                        Node n = node(e.getFid(), e.getName(), e.isDir(), e.getSize());
                        n.token = e.getToken();
                        out.add(n);
                    }
                    if (!p.getSecond()) break;
                }
        }
        return out;
    }

    /** The direct link of a file; its cookies then come from cookieHeader. */
    static String direct(Session s, Node n) throws Exception {
        switch (s.family) {
            case "lanzou": {
                XLanzou.Result r = XLanzou.resolve(s.origin + "/" + n.fid, s.pwd);
                s.jar = merge(s.jar, r.cookie);
                s.dlUa = r.ua;
                return r.url;
            }
            case "123": {
                JSONObject body = new JSONObject().put("ShareKey", s.id).put("SharePwd", s.pwd).put("FileID", n.fid);
                Map<String, String> h = new HashMap<>();
                h.put("Content-Type", "application/json");
                return data(call(s, "POST", s.origin + "/b/api/share/download/info", body.toString(), h)).optString("DownloadURL");
            }
            case "guangya":
                return data(call(s, "GET", s.origin + "/api/share/download?token=" + enc(s.token)
                        + "&id=" + enc(n.fid), null, null)).optString("url");
            case "baidu": return baiduDirect(s, n);
            default:
                return s.client.shareDownloadUrls(Collections.singletonList(n.fid),
                        Collections.singletonList(n.token == null ? "" : n.token), s.id, s.token).get(0);
        }
    }

    /**
     * The Cookie header for a request of this share: what its drive client downloads with, else
     * the login's cookies and those the share set.
     */
    static String cookieHeader(Session s, String url) {
        if (s.client == null) return merge(s.loginCookies, s.jar);
        String c = s.client.downloadHeaders().get("Cookie");
        return c == null ? "" : c;
    }

    private static PanKind kind(String family) {
        return "quark".equals(family) ? PanKind.QUARK : "uc".equals(family) ? PanKind.UC
                : "xunlei".equals(family) ? PanKind.XUNLEI : null;
    }

    /** The running application, which XunleiClient keeps its copies and credential by. */
    private static Context app() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }

    /** The Quark account name of a login, or null when the cookies are not (or no longer) one. */
    static String quarkWho(String cookies) {
        return new UcproClient(PanKind.QUARK, cookies == null ? "" : cookies).accountNick();
    }

    /** The Xunlei account name of a credential, or null. */
    static String xunleiName(String credential) {
        try {
            return new XunleiClient(app(), credential == null ? "" : credential).accountNick();
        } catch (Throwable e) {
            return null;
        }
    }

    private static Node node(String fid, String name, boolean dir, long size) {
        Node n = new Node();
        n.fid = fid;
        n.name = name;
        n.dir = dir;
        n.size = size;
        return n;
    }

    /** data of a {code, message, data} answer (123, Guangya); its message as a PanError otherwise. */
    private static JSONObject data(JSONObject r) throws PanError {
        String err = Api.envelopeError(r);
        if (err != null) throw new PanError(err);
        JSONObject d = r.optJSONObject("data");
        return d != null ? d : new JSONObject();
    }

    // ================= 百度 =================

    private static final String BD = "https://pan.baidu.com";
    private static final String BD_Q = "&channel=chunlei&web=1&app_id=250528&clienttype=0";

    /** The code goes to share/verify (its answer sets BDCLND); shorturlinfo then gives shareid / uk. */
    private static void openBaidu(Session s) throws Exception {
        s.shareUrl = BD + "/s/1" + s.id;
        if (!s.pwd.isEmpty()) {
            JSONObject v = call(s, "POST", BD + "/share/verify?surl=" + enc(s.id) + BD_Q,
                    "pwd=" + enc(s.pwd) + "&vcode=&vcode_str=", null);
            int errno = v.optInt("errno", -1);
            if (errno == -9) throw new PanError("提取码不对，核对一下再试");
            if (errno != 0) throw new PanError("百度分享已失效或被取消（errno=" + errno + "）");
            s.bdSekey = URLDecoder.decode(v.optString("randsk"), "UTF-8");
        }
        JSONObject i = call(s, "GET", BD + "/api/shorturlinfo?shorturl=1" + enc(s.id) + "&root=1" + BD_Q, null, null);
        int errno = i.optInt("errno", -1);
        if (errno == -9) throw new PanError(s.pwd.isEmpty() ? "这个分享要提取码，填上再解析" : "提取码不对，核对一下再试");
        if (errno != 0) throw new PanError("百度分享已失效或被取消（errno=" + errno + "）");
        s.bdShareId = i.optString("shareid");
        s.bdUk = i.optString("uk");
        s.title = i.optString("title");
        // Baidu's download hosts want the UA of the last probe; callers that queue every file
        // read it before asking for the links.
        s.dlUa = XBaiduDrive.lastUa;
    }

    /** share/list of one folder ("0" is the share's root); XBaiduTransfer reaches it by reflection. */
    private static JSONObject baiduCallList(Session s, String dir) throws Exception {
        boolean root = dir == null || "0".equals(dir) || "/".equals(dir);
        return call(s, "GET", BD + "/share/list?shareid=" + enc(s.bdShareId) + "&uk=" + enc(s.bdUk)
                + "&page=1&num=1000&order=name" + (root ? "&root=1" : "&dir=" + enc(dir))
                + "&sekey=" + enc(s.bdSekey) + BD_Q, null, null);
    }

    /**
     * A shared file is downloaded from the own drive: it is transferred into its root first
     * (share/transfer answers the copy's fs_id), then XBaiduDrive gives the copy's dlink.
     */
    private static String baiduDirect(Session s, Node n) throws Exception {
        if (!s.loggedIn) throw new PanError("百度网盘要先登录才能下载：点「登录网盘」登好，再解析一次");
        JSONObject t = call(s, "POST", BD + "/share/transfer?shareid=" + enc(s.bdShareId) + "&from=" + enc(s.bdUk)
                + "&sekey=" + enc(s.bdSekey) + "&ondup=newcopy&async=1&bdstoken=" + enc(XBaiduDrive.info(s.loginCookies).bdstoken)
                + BD_Q, "fsidlist=" + enc("[" + n.fid + "]") + "&path=" + enc("/"), null);
        int errno = t.optInt("errno", -1);
        JSONObject extra = t.optJSONObject("extra");
        JSONArray copies = extra == null ? null : extra.optJSONArray("list");
        if (errno != 0 || copies == null || copies.length() == 0) {
            throw new PanError(errno == -6 ? "百度登录态失效了，点「登录网盘」重新登录" : "转存到百度网盘没成功（errno=" + errno + "）");
        }
        String url = XBaiduDrive.direct(s.loginCookies, copies.getJSONObject(0).optString("to_fs_id"));
        s.dlUa = XBaiduDrive.lastUa;
        s.note = "「" + n.name + "」已转存到你的百度网盘根目录，从那里下载";
        return url;
    }

    /** The account name of a Baidu login, or null when the cookies are not (or no longer) one. */
    static String baiduWho(String cookies) {
        try {
            String u = XBaiduDrive.info(cookies).username;
            return u == null || u.isEmpty() ? null : u;
        } catch (Throwable e) {
            return null;
        }
    }

    // ================= 请求 =================

    /**
     * One JSON call of a share: the session's User-Agent and Cookie (headers may add or replace
     * any), a form body unless headers name another type; cookies the answer sets stay in the
     * session. XBaiduTransfer reaches it by reflection.
     */
    private static JSONObject call(Session s, String method, String url, String body,
                                   Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setRequestProperty("User-Agent", s.ua);
            c.setRequestProperty("Referer", s.shareUrl);
            String cookie = cookieHeader(s, url);
            if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            if (body != null) c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            s.jar = withSetCookies(s.jar, c);
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = Api.read(in);
            try {
                return new JSONObject(text);
            } catch (Exception notJson) {
                throw new PanError(platformName(s.family) + "返回的不是数据（HTTP " + code + "）");
            }
        } finally {
            c.disconnect();
        }
    }

    private static String enc(String v) throws Exception {
        return v == null ? "" : URLEncoder.encode(v, "UTF-8");
    }

    // ================= 登录 cookie =================

    /** The pages whose cookies a family's calls carry. */
    static String[] cookieHosts(String family) {
        String[] f = row(family);
        return f == null ? new String[0] : Arrays.copyOfRange(f, 3, f.length);
    }

    /** The pages a family's sign-in leaves its cookies on; the first is the sign-in page. */
    static String[] loginHosts(String family) {
        if ("baidu".equals(family)) return new String[]{"https://passport.baidu.com", "https://www.baidu.com"};
        String[] c = cookieHosts(family);
        return c.length == 0 ? c : new String[]{c[0]};
    }

    /** The names of the family's login cookies; none means any cookie of the family. */
    static List<String> loginNames(String family) {
        PanKind k = kind(family);
        if (k != null) return k.getLoginCookies();
        return "baidu".equals(family) ? Collections.singletonList("BDUSS") : Collections.<String>emptyList();
    }

    /** Whether the cookies hold the family's login (a login cookie with a value). */
    static boolean loggedIn(String family, String cookies) {
        List<String> need = loginNames(family);
        for (String kv : (cookies == null ? "" : cookies).split(";")) {
            String[] p = kv.trim().split("=", 2);
            if (p.length == 2 && !p[1].trim().isEmpty() && (need.isEmpty() || need.contains(p[0].trim()))) return true;
        }
        return false;
    }

    /** Every cookie the WebView holds for the family's pages, one of each name. */
    static String cookiesOf(String family) {
        CookieManager cm = CookieManager.getInstance();
        String out = "";
        for (String h : hostsOf(family)) out = merge(out, cm.getCookie(h));
        return out;
    }

    private static List<String> hostsOf(String family) {
        List<String> all = new ArrayList<>(Arrays.asList(cookieHosts(family)));
        for (String h : loginHosts(family)) if (!all.contains(h)) all.add(h);
        return all;
    }

    /** Ends the family's login cookie on all its pages (before signing in anew). */
    static void clearLoginCookies(String family) {
        expire(family, loginNames(family));
    }

    /** Ends every cookie of the family's pages. */
    static void clearWebCookies(String family) {
        expire(family, Collections.<String>emptyList());
    }

    /** Ends the cookies named only (all when none) on the family's pages, host-only and domain-wide. */
    private static void expire(String family, List<String> only) {
        CookieManager cm = CookieManager.getInstance();
        for (String h : hostsOf(family)) {
            String all = cm.getCookie(h);
            if (all == null) continue;
            for (String kv : all.split(";")) {
                String name = kv.split("=", 2)[0].trim();
                if (name.isEmpty() || !only.isEmpty() && !only.contains(name)) continue;
                cm.setCookie(h, name + "=; Max-Age=0; Path=/");
                cm.setCookie(h, name + "=; Max-Age=0; Path=/; Domain=" + domainOf(h));
            }
        }
        cm.flush();
    }

    /** Writes a saved cookie string back for the family's pages (switching accounts). */
    static void saveAllCookies(String family, String cookie) {
        if (cookie == null) return;
        CookieManager cm = CookieManager.getInstance();
        for (String h : hostsOf(family)) {
            for (String kv : cookie.split(";")) {
                if (kv.indexOf('=') > 0) cm.setCookie(h, kv.trim() + "; Path=/; Domain=" + domainOf(h));
            }
        }
        cm.flush();
    }

    /** ".baidu.com" for https://pan.baidu.com: the cookie domain shared by a family's pages. */
    private static String domainOf(String url) {
        String h = Uri.parse(url).getHost();
        int dot = h.lastIndexOf('.', h.lastIndexOf('.') - 1);
        return h.substring(dot < 0 ? 0 : dot);
    }

    /** jar with the cookies that c's answer sets merged in. */
    static String withSetCookies(String jar, HttpURLConnection c) {
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
            for (String sc : h.getValue()) jar = merge(jar, sc.split(";", 2)[0]);
        }
        return jar;
    }

    /** Cookie strings joined, one pair per name; a later value replaces an earlier one in place. */
    static String merge(String... cookies) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        for (String c : cookies) {
            if (c == null) continue;
            for (String kv : c.split(";")) {
                kv = kv.trim();
                int eq = kv.indexOf('=');
                if (eq > 0) m.put(kv.substring(0, eq).trim(), kv);
            }
        }
        return android.text.TextUtils.join("; ", m.values());
    }
}
