/*
 * Pulls every http or https link out of free text with a regex, trims trailing punctuation, and
 * skips share-page links and repeats. Each remaining link goes to XDl.start with a file name,
 * cookie, referer and MIME type worked out from the URL. startAll sets the segment count on XDl
 * once before the loop, so every download started by one call gets the same th. startOne turns any
 * failure into null, so one bad link never stops the rest and is simply not counted.
 */
package com.garnevik.app;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 直链下载：从文本里抽取直链逐个发起下载，网盘分享页链接会被跳过。
public final class XDirect {
    /**
     * The character class ends a match at whitespace, quotes, angle brackets, ASCII or full-width
     * comma and semicolon, and the full-width full stop. Closing brackets and an ASCII full stop
     * still get through, so trimTail strips those afterwards.
     */
    private static final Pattern URL = Pattern.compile(
            "https?://[^\\s\"'<>，,。；;]+");

    private XDirect() {
    }

    // 抽取分享文本里的直链逐个下载，返回已开始的数量。
    public static int startAll(Activity a, String text, int th) {
        if (a == null || TextUtils.isEmpty(text)) return 0;
        // Runs before any link is checked, so it happens even when no link qualifies.
        XDl.setSegments(th);
        int n = 0;
        Set<String> seen = new HashSet<String>();
        Matcher m = URL.matcher(text);
        while (m.find()) {
            String u = trimTail(m.group());
            if (TextUtils.isEmpty(u) || isSharePage(u) || !seen.add(u)) continue;
            if (startOne(a, u) != null) n++;
        }
        return n;
    }

    private static Object startOne(Activity a, String url) {
        try {
            String name = nameOf(url);
            CookieManager cm = CookieManager.getInstance();
            String cookie = cm.getCookie(url);
            String fid = fidOf(url);
            // The account cookie from XBaiduAccounts.activeCookie is used only when the WebView
            // cookie store has nothing for this URL and fidOf found a fid.
            if (TextUtils.isEmpty(cookie) && !TextUtils.isEmpty(fid)) {
                cookie = XBaiduAccounts.activeCookie(a); // 无 Cookie 时用当前百度账号的 Cookie
            }
            String referer = originOf(url);
            String mime = Mime.of(name);
            // The same derived name is passed for both name arguments. The media flag is true only
            // for video or audio MIME types, and fid is sent as null rather than empty.
            return XDl.start(a, url, name, name, cookie, referer, "Mozilla/5.0",
                    mime.startsWith("video") || mime.startsWith("audio"), mime,
                    TextUtils.isEmpty(fid) ? null : fid);
        } catch (Throwable e) {
            return null;
        }
    }

    // 分享页特征：百度 /s/ 或 /share/；蓝奏云 /xxxx（4 位以上码）或 /i 开头；光鸭网盘 /s/。
    // 命中则不当作文件直链下载（否则会下到一个 html 网页）。
    private static boolean isSharePage(String u) {
        try {
            Uri x = Uri.parse(u);
            String h = x.getHost() == null ? "" : x.getHost().toLowerCase();
            String p = x.getPath() == null ? "" : x.getPath();
            if (h.contains("pan.baidu.com")) {
                return p.startsWith("/s/") || p.contains("/share/");
            }
            if (h.contains("lanzou") || h.contains("lanzoux")) {
                // Matches a code of four or more letters or digits as the whole path, or any path
                // that begins with "/i".
                return p.matches("/[A-Za-z0-9]{4,}") || p.startsWith("/i");
            }
            if (h.contains("guangyapan.com")) return p.startsWith("/s/");
            return false;
        } catch (Throwable ig) {
            // A parse failure counts as not a share page, so the link is still attempted.
            return false;
        }
    }

    // URL 里的文件名（解码，剥查询）。
    private static String nameOf(String url) {
        try {
            String last = Uri.parse(url).getLastPathSegment();
            if (!TextUtils.isEmpty(last)) {
                // getLastPathSegment has already decoded escapes such as "a%20b.zip" to "a b.zip",
                // and the query is gone because only the last path segment is taken.
                if (last.length() > 0 && !".".equals(last)) return last;
            }
        } catch (Throwable ignore) {
        }
        return "直链文件-" + System.currentTimeMillis();
    }

    // 百度直链里的文件 id（fid），有它时缺 Cookie 会改用账号 Cookie。
    private static String fidOf(String url) {
        try {
            String h = Uri.parse(url).getHost();
            if (h != null) {
                h = h.toLowerCase(Locale.US);
                // Requires the exact host or a real subdomain, so "pan.baidu.com" passes but
                // "notbaidu.com" does not.
                if (h.equals("baidu.com") || h.endsWith(".baidu.com")) {
                    return Uri.parse(url).getQueryParameter("fid");
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    private static String originOf(String url) {
        try {
            Uri x = Uri.parse(url);
            String s = x.getScheme();
            String h = x.getHost();
            if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(h)) return s + "://" + h + "/";
        } catch (Throwable ignore) {
        }
        // Fixed referer used when the link has no scheme or host.
        return "https://pan.baidu.com/";
    }

    private static String trimTail(String u) {
        if (u == null) return "";
        while (u.length() > 0) {
            char c = u.charAt(u.length() - 1);
            if (c == ',' || c == '，' || c == '.' || c == '。' || c == ';' || c == '；'
                    || c == ')' || c == '）' || c == ']' || c == '】') u = u.substring(0, u.length() - 1);
            else break;
        }
        return u;
    }
}
