/*
 * Holds the downloader's settings in the gezi_prefs preferences, the file XThreads, XCleanup and
 * CleanupStore share. A drive's credential is the token of its active AccountStore account, so a
 * switch of account changes what cookie and aliyunRefresh return. The legacy fields are the
 * single-account keys of earlier versions; AccountStore.list moves them into its list once, and
 * clearing a drive removes them together with its accounts so they cannot come back.
 */
package com.mitato.downloader.data

import android.content.Context
import android.content.SharedPreferences
import com.mitato.downloader.core.PanKind
import org.json.JSONArray

/** 设置与各网盘凭证。 */
object Prefs {
    private const val FILE = "gezi_prefs"
    private const val HISTORY_MAX = 20

    fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 0 跟随系统，1 日间，2 夜间。 */
    fun theme(ctx: Context): Int = sp(ctx).getInt("theme", 0)
    fun setTheme(ctx: Context, mode: Int) = sp(ctx).edit().putInt("theme", mode).apply()

    /** 总下载线程档位。 */
    fun threads(ctx: Context): Int = sp(ctx).getInt("threads", 16)
    fun setThreads(ctx: Context, n: Int) = sp(ctx).edit().putInt("threads", n).apply()

    /** 当前账号的凭证（夸克/UC 为 Cookie 串，迅雷为其凭证串）；未登录为空串。 */
    fun cookie(ctx: Context, kind: PanKind): String = AccountStore.active(ctx, kind)?.token.orEmpty()

    fun clearCookie(ctx: Context, kind: PanKind) {
        sp(ctx).edit().remove(legacyKey(kind)).apply()
        AccountStore.clear(ctx, kind)
    }

    /** 阿里当前账号的 refresh_token。 */
    fun aliyunRefresh(ctx: Context): String = cookie(ctx, PanKind.ALIYUN)

    fun clearAliyun(ctx: Context) {
        sp(ctx).edit().remove("aliyun_refresh").remove("aliyun_access").remove("aliyun_drive")
            .remove("aliyun_expiry").apply()
        AccountStore.clear(ctx, PanKind.ALIYUN)
    }

    /** 解析过的链接，新的在前，同一条只留一次。 */
    fun pushHistory(ctx: Context, s: String) {
        if (s.isBlank()) return
        val old = runCatching { JSONArray(sp(ctx).getString("history", "[]")) }.getOrElse { JSONArray() }
        val out = JSONArray().put(s)
        for (i in 0 until old.length()) {
            if (out.length() >= HISTORY_MAX) break
            if (old.optString(i) != s) out.put(old.optString(i))
        }
        sp(ctx).edit().putString("history", out.toString()).apply()
    }

    // ---- 旧版单账号字段（只读，供 AccountStore 迁移） ----
    private fun legacyKey(kind: PanKind) = "cookie_${kind.name.lowercase()}"
    fun legacyCookie(ctx: Context, kind: PanKind): String = sp(ctx).getString(legacyKey(kind), "").orEmpty()
    fun legacyAliyunRefresh(ctx: Context): String = sp(ctx).getString("aliyun_refresh", "").orEmpty()
    fun legacyAliyunAccess(ctx: Context): String = sp(ctx).getString("aliyun_access", "").orEmpty()
    fun legacyAliyunDrive(ctx: Context): String = sp(ctx).getString("aliyun_drive", "").orEmpty()
    fun legacyAliyunExpiry(ctx: Context): Long = sp(ctx).getLong("aliyun_expiry", 0L)
}
