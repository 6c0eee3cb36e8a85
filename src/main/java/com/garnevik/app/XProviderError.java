/*
 * Classifies a failure from a provider into a Kind, using an HTTP status parsed from the message
 * together with keyword checks on its lower-cased text. It then turns that kind into a Chinese
 * user-facing suggestion prefixed by the provider's label. of builds the instance from a
 * Throwable, and userMessage and kindName read it back.
 */
package com.garnevik.app;

import android.text.TextUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

/** 把原始异常归类成用户能看懂的建议。 */
final class XProviderError {
    enum Kind { AUTH, RATE_LIMIT, NOT_FOUND, NETWORK, SERVER, PARSE, UNKNOWN }

    final String provider;
    final Kind kind;
    final String detail;

    private XProviderError(String provider, Kind kind, String detail) {
        // A null provider is stored as "direct", so userMessage always has a key to pass to
        // XProviders.label.
        this.provider = provider == null ? "direct" : provider;
        this.kind = kind;
        this.detail = detail == null ? "" : detail;
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, "HTTP 429 auth" becomes
     * RATE_LIMIT even though it contains "auth", and "HTTP 503 timeout" becomes SERVER before the
     * network keywords are tried. The NETWORK check is the only one that also tests the exception
     * type.
     */
    static XProviderError of(String provider, Throwable t) {
        String d = detailOf(t);
        String l = d.toLowerCase(Locale.US);
        int code = httpCode(d);
        Kind k;
        if (code == 429 || code < 0 && l.contains("429") || l.contains("限流") || l.contains("too many requests"))
            k = Kind.RATE_LIMIT;
        else if (code == 401 || code == 403 || l.contains("登录") || l.contains("bduss") || l.contains("stoken")
                || l.contains("user not exists") || l.contains("31045") || l.contains("auth"))
            k = Kind.AUTH;
        else if (code == 404 || l.contains("errno=2") || l.contains("不存在") || l.contains("已失效")
                || l.contains("取消") || l.contains("expire") || l.contains("31360") || l.contains("not found"))
            k = Kind.NOT_FOUND;
        else if (code >= 500)
            k = Kind.SERVER;
        else if (t instanceof UnknownHostException || t instanceof ConnectException
                || t instanceof SocketTimeoutException || l.contains("连接失败")
                || l.contains("超时") || l.contains("域名解析") || l.contains("timeout"))
            k = Kind.NETWORK;
        else if (l.contains("解析") || l.contains("没找到") || l.contains("parse") || l.contains("分享目录"))
            k = Kind.PARSE;
        else
            k = Kind.UNKNOWN;
        return new XProviderError(provider, k, d);
    }

    String userMessage() {
        String label = XProviders.label(provider);
        String msg;
        switch (kind) {
            case AUTH:
                msg = label + "登录态已失效，请到「账号管理」重新登录后重试";
                break;
            case RATE_LIMIT:
                msg = label + "服务器限流，请等冷却结束或降低线程数后重试";
                break;
            case NOT_FOUND:
                msg = label + "分享已失效或文件不存在，请让分享者重新生成链接";
                break;
            case NETWORK:
                msg = "网络连接失败：请切换 Wi-Fi/移动数据后重试";
                break;
            case SERVER:
                msg = label + "服务器暂时不可用，请稍后重试";
                break;
            case PARSE:
                msg = label + "解析失败，接口可能已变更，请更新 App 或稍后重试";
                break;
            default:
                msg = TextUtils.isEmpty(detail) ? "操作失败，请稍后重试" : detail;
                break;
        }
        int code = httpCode(detail);
        // The status is appended for every kind except NETWORK; for example, AUTH with "HTTP 401"
        // gets "（HTTP 401）" added after the suggestion.
        if (code > 0 && kind != Kind.NETWORK) msg += "（HTTP " + code + "）";
        return msg;
    }

    String kindName() {
        // A null kind is reported as UNKNOWN, so callers always get a non-null name.
        return kind == null ? Kind.UNKNOWN.name() : kind.name();
    }

    /**
     * A message-less exception falls back to its simple class name; for example, an empty
     * SocketTimeoutException yields "SocketTimeoutException", whose lower-case form contains
     * "timeout". The text then passes through XErrors.redact.
     */
    private static String detailOf(Throwable t) {
        if (t == null) return "";
        String m = t.getMessage();
        return XErrors.redact(TextUtils.isEmpty(m) ? t.getClass().getSimpleName() : m);
    }

    /**
     * Finds the first "HTTP " (case-sensitive, with a trailing space) and reads the digits after
     * it: "HTTP 403 Forbidden" gives 403, while "HTTP/1.1 403" gives -1. Too many digits overflow
     * int, and the parse error is caught, also giving -1.
     */
    private static int httpCode(String s) {
        if (TextUtils.isEmpty(s)) return -1;
        try {
            int i = s.indexOf("HTTP ");
            if (i >= 0) {
                int st = i + 5;
                int end = st;
                while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
                if (end > st) return Integer.parseInt(s.substring(st, end));
            }
        } catch (Throwable ignored) {}
        return -1;
    }
}
