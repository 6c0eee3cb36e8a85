/*
 * Resolves a Lanzou file page to its file's direct link. The page carries the file's sign; the
 * ajaxm.php call with that sign (and the extraction code, for a share that has one) answers the
 * download host, the link's key and the file name, or zt 0 with the reason. The cookies the site
 * sets on the way are handed on with the link, with the page as Referer and the User-Agent the
 * calls used, so that the download presents itself the same way.
 */
package com.garnevik.app;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** 蓝奏云：分享页 → 直链。 */
final class XLanzou {
    private XLanzou() {}

    static final class Result { String url, name, cookie, referer, ua; }

    private static final Pattern SIGN = Pattern.compile("'sign'\\s*:\\s*'([^']+)'");

    static Result resolve(String url, String pwd) throws IOException {
        Result r = new Result();
        r.referer = url;
        r.ua = XBaiduDrive.UA;
        r.cookie = "";
        Matcher sign = SIGN.matcher(fetch(r, url, null));
        if (!sign.find()) throw new IOException("蓝奏云分享已失效，或文件被取消了");
        String origin = url.replaceFirst("^(https?://[^/]+).*$", "$1");
        JSONObject j;
        try {
            j = new JSONObject(fetch(r, origin + "/ajaxm.php", "action=downprocess&sign="
                    + URLEncoder.encode(sign.group(1), "UTF-8") + "&p=" + URLEncoder.encode(pwd == null ? "" : pwd, "UTF-8")));
        } catch (org.json.JSONException e) {
            throw new IOException("蓝奏云返回的不是数据");
        }
        if (j.optInt("zt") != 1) throw new IOException("蓝奏云：" + j.optString("inf", "没给出下载地址"));
        r.url = j.optString("dom") + "/file/" + j.optString("url");
        r.name = j.optString("inf");
        return r;
    }

    /** GET (body null) or a form POST; cookies the answer sets join r.cookie. */
    private static String fetch(Result r, String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", r.ua);
            c.setRequestProperty("Referer", r.referer);
            if (!r.cookie.isEmpty()) c.setRequestProperty("Cookie", r.cookie);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            r.cookie = PanApi.withSetCookies(r.cookie, c);
            if (code >= 400) throw new IOException("蓝奏云分享已失效，或文件被取消了（HTTP " + code + "）");
            return Api.read(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }
}
