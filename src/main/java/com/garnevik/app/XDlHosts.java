/*
 * Stores per-host download hints in a private SharedPreferences file: "limit:<host>" holds a
 * thread cap and "cool:<host>" holds a cooldown deadline in wall-clock milliseconds. Hosts are
 * lower-cased, so keys ignore case. lowerLimit only ever tightens the cap, rememberSuccess
 * overwrites it, and cooldown only pushes the deadline later. Readers return 0 when there is no
 * context, no host, no stored value, or an error.
 */
package com.garnevik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

// 按域名保存下载建议（线程上限、冷却截止时间），只影响后续请求。
final class XDlHosts {
    private static final String PREF = "xdl_hosts";
    private static final String LIMIT_PREFIX = "limit:";
    private static final String COOL_PREFIX = "cool:";
    static final long COOLDOWN_MS = 30L * 1000L;

    private XDlHosts() {
    }

    static String host(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            String host = Uri.parse(url).getHost();
            return host == null ? "" : host.toLowerCase(Locale.US);
        } catch (Throwable ignore) {
            return "";
        }
    }

    static int limit(Context c, String url) {
        String host = host(url);
        if (c == null || host.length() == 0) return 0;
        try {
            int value = prefs(c).getInt(LIMIT_PREFIX + host, 0);
            // Stored values outside 1 to 16 count as no limit.
            return value >= 1 && value <= 16 ? value : 0;
        } catch (Throwable ignore) {
            return 0;
        }
    }

    static void lowerLimit(Context c, String url, int threads) {
        String host = host(url);
        if (c == null || host.length() == 0) return;
        int value = Math.max(1, Math.min(16, threads));
        try {
            SharedPreferences p = prefs(c);
            int old = p.getInt(LIMIT_PREFIX + host, 0);
            // Keeps the lower of the old and new caps: old 4 with 8 stays 4, old 8 with 3 becomes
            // 3, and no old value stores the new one.
            p.edit().putInt(LIMIT_PREFIX + host, old > 0 && old < value ? old : value).apply();
        } catch (Throwable ignore) {
        }
    }

    static void rememberSuccess(Context c, String url, int threads) {
        String host = host(url);
        if (c == null || host.length() == 0 || threads <= 0) return;
        try {
            // Overwrites unconditionally, so a success can raise a cap that lowerLimit had
            // reduced.
            prefs(c).edit().putInt(LIMIT_PREFIX + host,
                    Math.max(1, Math.min(16, threads))).apply();
        } catch (Throwable ignore) {
        }
    }

    static void cooldown(Context c, String url, long ms) {
        String host = host(url);
        if (c == null || host.length() == 0) return;
        // Every cooldown lasts at least one second from now.
        long until = System.currentTimeMillis() + Math.max(1000L, ms);
        try {
            SharedPreferences p = prefs(c);
            long old = p.getLong(COOL_PREFIX + host, 0L);
            // An existing later deadline wins, so a short cooldown never cuts a longer one short.
            p.edit().putLong(COOL_PREFIX + host, old > until ? old : until).apply();
        } catch (Throwable ignore) {
        }
    }

    static long cooldownRemaining(Context c, String url) {
        String host = host(url);
        if (c == null || host.length() == 0) return 0L;
        try {
            // Returns the milliseconds left, or 0 once the deadline has passed.
            return Math.max(0L,
                    prefs(c).getLong(COOL_PREFIX + host, 0L) - System.currentTimeMillis());
        } catch (Throwable ignore) {
            return 0L;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
