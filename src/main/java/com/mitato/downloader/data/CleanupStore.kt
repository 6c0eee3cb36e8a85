/*
 * Saves a map from fid to storedId as one JSON object string in Prefs, so a pending cleanup stays
 * recorded until take() uses it up. remember() adds or overwrites an entry, and take() reads an
 * entry and deletes it in the same call.
 */
package com.mitato.downloader.data

import android.content.Context
import org.json.JSONObject

/** 记录待清理的迅雷任务：fid -> storedId。 */
object CleanupStore {
    private const val KEY = "xunlei_pending_cleanup"

    /**
     * A missing or corrupt stored value gives an empty map, so the next write replaces it.
     */
    private fun read(ctx: Context): JSONObject = try {
        JSONObject(Prefs.sp(ctx).getString(KEY, "{}") ?: "{}")
    } catch (_: Throwable) { JSONObject() }

    fun remember(ctx: Context, fid: String, storedId: String) {
        if (fid.isBlank() || storedId.isBlank()) return
        val o = read(ctx)
        // Remembering the same fid again replaces the earlier storedId.
        o.put(fid, storedId)
        Prefs.sp(ctx).edit().putString(KEY, o.toString()).apply()
    }

    /** 取出并移除 fid 对应的记录。没有记录时返回空串。 */
    fun take(ctx: Context, fid: String): String {
        if (fid.isBlank()) return ""
        val o = read(ctx)
        val id = o.optString(fid, "")
        // The map is written back only when an entry was found and removed.
        if (id.isNotBlank()) {
            o.remove(fid)
            Prefs.sp(ctx).edit().putString(KEY, o.toString()).apply()
        }
        return id
    }
}
