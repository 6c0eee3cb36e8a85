/*
 * Opens the pan login screen for the "baidu" provider and inspects the WebView cookie store to
 * tell whether that login took effect. cookie merges cookies from the host lists that PanApi gives
 * for that provider into one header-style string. loggedIn runs hasLogin over that string, and
 * cookieSummary reports the item count and which key names are present, without showing any
 * values.
 */
package com.garnevik.app;

import android.app.Activity;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** 百度网盘登录入口与本地 Cookie 读取。 */
public final class XBaidu {
    private XBaidu() {}

    public static void login(Activity activity, String account) {
        if (activity == null) return;
        // A null account becomes empty. Any exception while starting the login screen is
        // swallowed, so this call never throws.
        try { PanLoginActivity.start(activity, "baidu", account == null ? "" : account); }
        catch (Throwable ignored) {}
    }

    /** 读取本地 CookieManager 判断是否含登录 Cookie。 */
    public static boolean loggedIn() {
        return hasLogin(cookie());
    }

    /** 百度核心登录条件是 BDUSS。 */
    public static boolean hasLogin(String cookie) {
        // A plain substring test on the whole string, with no parsing into pairs.
        return cookie != null && cookie.contains("BDUSS=");
    }

    /** 同时含 BDUSS 与 STOKEN。 */
    public static boolean hasFullLogin(String cookie) {
        return cookie != null && cookie.contains("BDUSS=") && cookie.contains("STOKEN=");
    }

    /** 不输出 Cookie 明文，只汇总项数与关键项是否存在。 */
    public static String cookieSummary(String c) {
        int n = 0;
        boolean bduss = false, stoken = false, bfess = false;
        if (c != null) {
            for (String part : c.split(";")) {
                String p = part == null ? "" : part.trim();
                int e = p.indexOf('=');
                // Pieces without '=' or starting with '=' are not counted.
                if (e <= 0) continue;
                String k = p.substring(0, e).trim();
                if (k.length() == 0) continue;
                n++;
                // Keys are matched exactly, so BDUSS_BFESS sets only bfess.
                bduss |= "BDUSS".equals(k);
                stoken |= "STOKEN".equals(k);
                bfess |= "BDUSS_BFESS".equals(k);
            }
        }
        // For example, "BDUSS=x; STOKEN=y" gives "Cookie 2 项 / BDUSS 有 / STOKEN 有 / BDUSS_BFESS
        // 无".
        return "Cookie " + n + " 项 / BDUSS " + (bduss ? "有" : "无")
                + " / STOKEN " + (stoken ? "有" : "无")
                + " / BDUSS_BFESS " + (bfess ? "有" : "无");
    }

    /**
     * 按 cookieHosts、loginHosts 的顺序从 CookieManager 汇总各域 Cookie，
     * 同名项只保留最先出现的一条。
     */
    public static String cookie() {
        try {
            CookieManager cm = CookieManager.getInstance();
            List<String> hosts = new ArrayList<String>();
            // cookieHosts come first, so on duplicate names their values win over those from
            // loginHosts.
            String[][] srcs = new String[][] { PanApi.cookieHosts("baidu"),
                                               PanApi.loginHosts("baidu") };
            for (String[] src : srcs) if (src != null) {
                // Null or empty host entries are skipped. A host listed twice is queried twice but
                // adds nothing new.
                for (String h : src) if (h != null && h.length() > 0) hosts.add(h);
            }
            // LinkedHashMap keeps first-seen order and lets containsKey drop later duplicates.
            LinkedHashMap<String, String> pairs = new LinkedHashMap<String, String>();
            for (String host : hosts) {
                String one = cm.getCookie(host);
                if (one == null) continue;
                for (String part : one.split(";")) {
                    String p = part == null ? "" : part.trim();
                    if (p.length() == 0) continue;
                    int e = p.indexOf('=');
                    if (e <= 0) continue;
                    String k = p.substring(0, e).trim();
                    if (k.length() == 0 || pairs.containsKey(k)) continue;
                    // Stores the whole trimmed "k=v" piece so it can be rejoined unchanged.
                    pairs.put(k, p);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (String part : pairs.values()) {
                // For example, hosts returning "A=1; B=2" and "B=3; C=4" give "A=1; B=2; C=4".
                if (sb.length() > 0) sb.append("; ");
                sb.append(part);
            }
            return sb.toString();
        } catch (Throwable t) {
            // Any failure yields an empty string, which hasLogin reads as not logged in.
            return "";
        }
    }
}
