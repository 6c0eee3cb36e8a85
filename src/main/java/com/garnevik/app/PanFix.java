/*
 * Turns a cloud-drive API error (HTTP status plus body) into a user-facing Chinese message that
 * ends with a trimmed excerpt of the body. Quota markers are checked before login markers, so a
 * body that matches both is reported as a quota problem.
 */
package com.garnevik.app;

public final class PanFix {

    private PanFix() {}

    /**
     * Trims the text, and if it is longer than `len`, cuts it to `len` characters and adds "…". A
     * 130-character body becomes 120 characters plus "…"; null becomes "".
     */
    private static String head(String s, int len) {
        String t = s == null ? "" : s.trim();
        if (t.length() > len) t = t.substring(0, len) + "…";
        return t;
    }

    /**
     * 把网盘接口的报错翻译成用户能看懂的"为什么失败、怎么解决"，附上截断后的原文。
     * 单独识别空间不足和未登录两类，其它情况只报 HTTP 状态码和原文。
     */
    public static String describe(int http, String body) {
        String b = body == null ? "" : body;
        // English keywords are matched on the lowercased text; Chinese keywords are matched on the
        // original body.
        String low = b.toLowerCase();
        String raw = head(b, 120);
        // A body made only of whitespace also ends up here, because `head` trims it to empty.
        if (raw.isEmpty()) raw = "（服务端没有返回内容）";

        // 空间/配额：23018、23019、quota、insufficient、空间、容量、storage
        if (low.contains("23018") || low.contains("23019") || low.contains("quota")
                || low.contains("insufficient") || b.contains("空间") || b.contains("容量") || low.contains("storage")) {
            return "网盘空间不足或超出配额（HTTP " + http + "）。先清理/扩容网盘，或改用官方App下载。原文："
                    + raw;
        }
        // 登录/身份：31001、require login、not login、unauthorized、未登录
        if (low.contains("31001") || low.contains("require login") || low.contains("not login")
                || low.contains("unauthorized") || b.contains("未登录")) {
            return "网盘说这次请求没带上登录态（HTTP " + http + "）。先在「登录网盘」里确认账号还在，再点「解析」后重试。原文："
                    + raw;
        }
        return "网盘接口返回 HTTP " + http + "：" + raw;
    }
}
