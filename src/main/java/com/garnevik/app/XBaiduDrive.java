/*
 * Talks to the pan.baidu.com web API using a cookie header supplied by the caller, to read account
 * template variables, list a folder and get a download link. direct() first calls info() for
 * sign1, sign3 and timestamp, and derives a signature with bdSign. It then requests the dlink and
 * probes it with a one-byte range request whose outcome sets the shared volatile lastUa. Every API
 * call goes through get(), which sends browser-like headers and parses the body as JSON. Callers
 * turn a non-zero errno into an IOException.
 */
package com.garnevik.app;

import android.util.Base64;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class XBaiduDrive {

    private static final String REFERER = "https://pan.baidu.com/disk/main";
    static final String UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36";
    /**
     * Query suffix appended to the template-variable and list requests; direct() spells out the
     * same parameters inline.
     */
    private static final String COMMON =
            "&channel=chunlei&clienttype=0&web=1&app_id=250528";

    // 最近一次 probe 后应使用的 UA：探测成功为 "netdisk"，否则为浏览器 UA
    static volatile String lastUa = "netdisk";

    /**
     * Private constructor so the class is never instantiated; every member is static.
     */
    private XBaiduDrive() {
    }

    /**
     * Asks for all seven fields in one request. A non-zero errno throws an IOException whose
     * message is empty for -6 and the errno digits otherwise.
     */
    static Info info(String cookie) throws Exception {
        String fields = enc("[\"username\",\"loginstate\",\"bdstoken\","
                + "\"sign1\",\"sign2\",\"sign3\",\"timestamp\"]");
        JSONObject root = get("https://pan.baidu.com/api/gettemplatevariable"
                + "?fields=" + fields + COMMON, cookie);
        // Defaulting to -1 makes a response without errno count as a failure.
        int errno = root.optInt("errno", -1);
        if (errno != 0) {
            throw new IOException(errno == -6 ? "" : ("" + errno));
        }
        // If the result is absent or unparsable, the Info keeps null strings and loginstate 0; a
        // present result without loginstate gives 1.
        JSONObject result = resultOf(root);
        Info info = new Info();
        if (result != null) {
            info.username = result.optString("username", "");
            info.loginstate = result.optInt("loginstate", 1);
            info.bdstoken = result.optString("bdstoken", "");
            info.sign1 = result.optString("sign1", "");
            info.sign2 = result.optString("sign2", "");
            info.sign3 = result.optString("sign3", "");
            info.timestamp = result.optString("timestamp", "");
        }
        // A blank or missing username is normalised to "", so callers never see null here.
        if (info.username == null || info.username.trim().isEmpty()) {
            info.username = "";
        }
        return info;
    }

    /**
     * Fetches only the first page of up to 100 entries, ordered by name on the server and then
     * re-sorted locally.
     */
    static List<Item> list(String cookie, String dir) throws Exception {
        if (dir == null || dir.trim().isEmpty()) {
            dir = "";
        }
        String bdstoken = "";
        // Any failure while fetching the token is swallowed, and the request goes out without a
        // bdstoken parameter.
        try {
            bdstoken = token(cookie);
        } catch (Throwable ignored) {
            // token 不是必需的
        }
        String url = "https://pan.baidu.com/api/list?dir=" + enc(dir)
                + "&order=name&desc=0&showempty=0&page=1&num=100"
                + COMMON
                + (bdstoken.length() == 0 ? "" : ("&bdstoken=" + enc(bdstoken)));
        JSONObject root = get(url, cookie);
        int errno = root.optInt("errno", -1);
        if (errno != 0) {
            // The message prefers show_msg, then errmsg, then the errno digits; errno -6 always
            // yields an empty message.
            String msg = root.optString("show_msg", root.optString("errmsg", ""));
            if (msg == null || msg.trim().isEmpty()) {
                msg = "" + errno;
            }
            throw new IOException(errno == -6 ? "" : msg);
        }
        JSONArray arr = root.optJSONArray("list");
        List<Item> out = new ArrayList<Item>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            Item item = new Item();
            item.dir = obj.optInt("isdir", 0) != 0;
            item.name = obj.optString("server_filename", "");
            item.path = obj.optString("path", "");
            item.size = obj.optLong("size", 0L);
            // Folders use their path as fid; files use a number from the entry, turned into a
            // string, which is "0" when it is absent.
            item.fid = item.dir ? item.path : String.valueOf(obj.optLong("", 0L));
            // Entries with a blank name, a blank fid or fid "0" are dropped instead of returned.
            if (item.name == null || item.name.trim().isEmpty()
                    || item.fid == null || item.fid.trim().isEmpty()
                    || "0".equals(item.fid)) {
                continue;
            }
            out.add(item);
        }
        // Folders sort first, then names compare after Locale.US lowercasing. For example, folder
        // "b" precedes file "A.txt", and "apple" precedes "Banana".
        Collections.sort(out, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                if (a.dir != b.dir) {
                    return a.dir ? -1 : 1;
                }
                String left = a.name == null ? "" : a.name.toLowerCase(Locale.US);
                String right = b.name == null ? "" : b.name.toLowerCase(Locale.US);
                return left.compareTo(right);
            }
        });
        return out;
    }

    /**
     * fidRaw is placed unquoted inside brackets, so "123" is sent as the URL-encoded form of
     * [123]. sign3 is the key and sign1 the data for bdSign.
     */
    static String direct(String cookie, String fidRaw) throws Exception {
        Info info = info(cookie);
        String sign = bdSign(info.sign3, info.sign1);
        // bdSign returns null when either input is null or empty, or when signing throws.
        if (sign == null || sign.length() == 0) {
            throw new IOException("\u767e\u5ea6\u6ca1\u53d1\u4e0b\u8f7d\u7b7e\u540d\uff0c\u7a0d\u540e\u518d\u8bd5");
        }
        if (info.timestamp == null || info.timestamp.length() == 0) {
            throw new IOException("\u767e\u5ea6\u6ca1\u53d1\u4e0b\u8f7d\u65f6\u95f4\u6233\uff0c\u7a0d\u540e\u518d\u8bd5");
        }
        String url = "https://pan.baidu.com/api/download"
                + "?channel=chunlei&clienttype=0&web=1&app_id=250528"
                + "&fidlist=" + enc("[" + fidRaw + "]")
                + "&type=dlink&vip=0"
                + "&sign=" + enc(sign)
                + "&timestamp=" + enc(info.timestamp);
        if (info.bdstoken != null && info.bdstoken.length() > 0) {
            url += "&bdstoken=" + enc(info.bdstoken);
        }
        JSONObject root = get(url, cookie);
        int errno = root.optInt("errno", -1);
        if (errno != 0) {
            String msg = root.optString("show_msg", root.optString("errmsg", ""));
            if (msg == null || msg.trim().isEmpty()) {
                msg = "" + errno;
            }
            throw new IOException(errno == -6 ? "" : msg);
        }
        // Only the first dlink entry is used; an empty or missing array falls through to the final
        // exception.
        JSONArray arr = root.optJSONArray("dlink");
        if (arr != null && arr.length() > 0) {
            JSONObject obj = arr.optJSONObject(0);
            if (obj != null) {
                String dlink = obj.optString("dlink", "");
                if (dlink != null && dlink.length() > 0) {
                    // probe never throws, so it affects only lastUa, never the returned link.
                    probe(dlink, cookie);
                    return dlink;
                }
            }
        }
        throw new IOException("\u767e\u5ea6\u6ca1\u7ed9\u4e0b\u8f7d\u5730\u5740\uff0c\u7a0d\u540e\u518d\u8bd5");
    }

    /**
     * lastUa is set to the browser UA first, so a timeout, an exception or any status other than
     * 200 or 206 leaves it there. The range header asks for a single byte, and identity encoding
     * keeps the response uncompressed.
     */
    private static void probe(String rawDlink, String cookie) {
        lastUa = UA;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(rawDlink).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "netdisk");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Range", "bytes=0-0");
            conn.setRequestProperty("Referer", REFERER);
            conn.setRequestProperty("Cookie", cookieFor(rawDlink, cookie));
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK
                    || code == HttpURLConnection.HTTP_PARTIAL) {
                lastUa = "netdisk";
            }
        } catch (Throwable ignored) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Merges the caller's cookie with the WebView cookies for the dlink's URL. A later name
     * replaces the earlier value but keeps its first position, so "a=1; b=2" plus "b=3; c=4" gives
     * "a=1; b=3; c=4". Any CookieManager failure falls back to the cleaned base cookie.
     */
    private static String cookieFor(String rawDlink, String cookie) {
        String base = "";
        if (cookie != null) {
            // CR and LF are removed so the value stays a single header line.
            base = cookie.replace("\r", "").replace("\n", "").trim();
        }
        try {
            String wv = CookieManager.getInstance()
                    .getCookie(rawDlink);
            if (wv != null && wv.trim().length() > 0) {
                LinkedHashMap<String, String> merged =
                        new LinkedHashMap<String, String>();
                putCookie(merged, base);
                putCookie(merged, wv);
                StringBuilder sb = new StringBuilder();
                for (String v : merged.values()) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(v);
                }
                return sb.toString();
            }
        } catch (Throwable ignored) {
        }
        return base;
    }

    /**
     * Keys each trimmed "name=value" piece by its name and stores the whole piece. Pieces with no
     * '=' or starting with '=' are skipped, and a repeated name overwrites the earlier piece.
     */
    private static void putCookie(LinkedHashMap<String, String> out,
                                  String cookie) {
        if (cookie == null) {
            return;
        }
        String[] parts = cookie.split(";");
        for (String p : parts) {
            String part = p == null ? "" : p.trim();
            int idx = part.indexOf('=');
            if (idx <= 0) {
                continue;
            }
            String name = part.substring(0, idx).trim();
            if (name.length() == 0) {
                continue;
            }
            out.put(name, part);
        }
    }

    /**
     * Makes one read of at most max bytes, decodes them as UTF-8 and turns CR and LF into spaces.
     * It returns "" on null input, no data or any error, and always closes the stream.
     */
    private static String snippet(InputStream in, int max) {
        if (in == null) {
            return "";
        }
        try {
            byte[] buf = new byte[max];
            int n = in.read(buf);
            if (n <= 0) {
                return "";
            }
            return new String(buf, 0, n, "UTF-8")
                    .replace("\r", " ")
                    .replace("\n", " ");
        } catch (Throwable ignored) {
            return "";
        } finally {
            try {
                in.close();
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Same endpoint as info() but asks only for bdstoken. An API errno yields "" instead of
     * throwing, while network or parse errors from get() still propagate.
     */
    private static String token(String cookie) throws Exception {
        String fields = enc("[\"bdstoken\"]");
        JSONObject root = get("https://pan.baidu.com/api/gettemplatevariable"
                + "?fields=" + fields + COMMON, cookie);
        int errno = root.optInt("errno", -1);
        if (errno != 0) {
            return "";
        }
        JSONObject result = resultOf(root);
        return result == null ? "" : result.optString("bdstoken", "");
    }

    /**
     * Accepts result either as a nested object or as a string holding JSON; anything else or
     * unparsable text gives null.
     */
    private static JSONObject resultOf(JSONObject root) {
        Object orig = root.opt("result");
        if (orig instanceof JSONObject) {
            return (JSONObject) orig;
        }
        if (orig instanceof String) {
            try {
                return new JSONObject((String) orig);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Sends one GET with browser-style headers and returns the body parsed as JSON, disconnecting
     * in every case.
     */
    private static JSONObject get(String url, String cookie) throws Exception {
        HttpURLConnection conn = null;
        try {
            String ck = cookie == null ? "" : cookie.replace("\r", "").replace("\n", "").trim();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("Cookie", ck);
            conn.setRequestProperty("Referer", REFERER);
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            int code = conn.getResponseCode();
            // For status 400 and above the error stream is read, so JSON error bodies with errno
            // still reach the caller.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new IOException("\u767e\u5ea6\u65e0\u54cd\u5e94\uff08HTTP " + code + "");
            }
            String encoding = conn.getContentEncoding();
            // Decompresses only when Content-Encoding mentions gzip; other encodings are read as
            // is.
            if (encoding != null && encoding.toLowerCase(Locale.US).contains("gzip")) {
                in = new GZIPInputStream(in);
            }
            String body = readAll(in);
            // An empty body throws with the status code; a non-JSON body fails in the JSONObject
            // constructor.
            if (body == null || body.trim().isEmpty()) {
                throw new IOException("" + code);
            }
            return new JSONObject(body);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * readLine drops line breaks, so lines are joined with nothing between them; JSON is
     * unaffected.
     */
    private static String readAll(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    // 供 JavaScript 调用的签名入口。
    static String signForJs(String s3, String s1) {
        return bdSign(s3, s1);
    }

    /**
     * RC4: the key schedule permutes 0..255 using key chars, then each data char is XORed with a
     * keystream byte. Only the low 8 bits are kept, and the result is Base64-encoded without line
     * wrapping. Null on empty inputs or any exception.
     */
    private static String bdSign(String key, String data) {
        if (key == null || key.length() == 0
                || data == null || data.length() == 0) {
            return null;
        }
        try {
            int[] box = new int[256];
            for (int i = 0; i < 256; i++) {
                box[i] = i;
            }
            int u = 0;
            for (int a = 0; a < 256; a++) {
                char c = key.charAt(a % key.length());
                int tmp = box[a];
                // The char value is added whole before the mod 256, so non-ASCII key chars still
                // land in range.
                u = (u + tmp + c) % 256;
                box[a] = box[u];
                box[u] = tmp;
            }
            byte[] bytes = new byte[data.length()];
            int q = 0;
            int w = 0;
            for (int i = 0; i < data.length(); i++) {
                q = (q + 1) % 256;
                w = (w + box[q]) % 256;
                int tmp = box[q];
                box[q] = box[w];
                box[w] = tmp;
                int k = box[(box[q] + box[w]) % 256];
                bytes[i] = (byte) (data.charAt(i) ^ k);
            }
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null becomes ""; otherwise form URL encoding in UTF-8, where a space becomes '+'.
     */
    static String enc(String value) throws Exception {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Zero or negative sizes give ""; under 1024 the byte count is returned as digits, e.g. 500
     * gives "500". Larger sizes divide by 1024 per step through the KB, MB and GB branches.
     */
    static String sizeText(long b) {
        if (b <= 0) {
            return "";
        }
        if (b < 1024) {
            return b + "";
        }
        double kb = b / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.US, "", mb);
        }
        return String.format(Locale.US, "", mb / 1024.0);
    }

    /**
     * Holds the fields read by info(); strings stay null when the API result is missing.
     */
    static final class Info {
        String username;
        int loginstate;
        String bdstoken;
        String sign1;
        String sign2;
        String sign3;
        String timestamp;
    }

    /**
     * One listing entry; fid is the folder path for folders and a numeric id string for files.
     */
    static final class Item {
        boolean dir;
        String name;
        String fid;
        String path;
        long size;
    }
}
