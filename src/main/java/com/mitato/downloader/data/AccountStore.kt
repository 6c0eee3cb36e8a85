/*
 * Keeps a JSON array of saved accounts, plus the id of the active one, in the Prefs preferences
 * for each PanKind. Every method reads through list(), which parses the array. When the array is
 * empty, list() builds one account from the legacy single-account fields and saves it at once.
 * Methods that change accounts rebuild the whole list and pass it to save(), which writes the
 * array and the active id together in one edit.
 */
package com.mitato.downloader.data

import android.content.Context
import com.mitato.downloader.core.PanKind
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 账号集合管理（多账号）。
 * 阿里：token = refresh_token，token2 = access_token。
 *
 * 多账号：每个网盘维护一个账号列表, 各自带备注名,
 * 并记一个 activeId 表示“当前正在用”的账号。
 */
object AccountStore {

    /**
     * One stored credential set. The id is a random UUID string that other methods use to select,
     * rename or replace the account, while token is the value upsert() matches duplicates on;
     * fields left out default to an empty string or 0.
     */
    data class Account(
        val id: String,
        val name: String,
        val token: String,
        val token2: String = "",
        val exp: Long = 0L,
        val drive: String = ""
    )

    // ---- keys ----
    private fun listKey(kind: PanKind) = "accounts_${kind.name}"
    /**
     * Both keys contain kind.name, so each kind's list and active id are kept apart; for example,
     * kind X uses "accounts_X" and "active_X".
     */
    private fun activeKey(kind: PanKind) = "active_${kind.name}"

    /** 取该网盘所有账号, 空则从旧单账号字段迁移一份。 */
    fun list(ctx: Context, kind: PanKind): List<Account> {
        val sp = Prefs.sp(ctx)
        // A missing or unparseable stored value gives an empty array, which then triggers the
        // legacy migration below.
        val arr = try {
            JSONArray(sp.getString(listKey(kind), "[]") ?: "[]")
        } catch (_: Throwable) {
            JSONArray()
        }
        val out = mutableListOf<Account>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, and optString/optLong fill any missing
            // field with "" or 0.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                Account(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    token = o.optString("token"),
                    token2 = o.optString("token2"),
                    exp = o.optLong("exp", 0),
                    drive = o.optString("drive")
                )
            )
        }
        // 迁移旧单账号: 列表为空且有旧字段 -> 包成一个账号
        if (out.isEmpty()) {
            // The ALIYUN kind reads its legacy refresh-token field; every other kind reads its
            // legacy per-kind cookie.
            val legacyTok = when (kind) {
                PanKind.ALIYUN -> Prefs.legacyAliyunRefresh(ctx)
                else -> Prefs.legacyCookie(ctx, kind)
            }
            if (legacyTok.isNotBlank()) {
                val acct = Account(
                    id = UUID.randomUUID().toString(),
                    name = "${kind.label} 账号1",
                    token = legacyTok,
                    token2 = if (kind == PanKind.ALIYUN) Prefs.legacyAliyunAccess(ctx) else "",
                    exp = if (kind == PanKind.ALIYUN) Prefs.legacyAliyunExpiry(ctx) else 0L,
                    drive = if (kind == PanKind.ALIYUN) Prefs.legacyAliyunDrive(ctx) else ""
                )
                // Saving here means the migration runs once, because later calls find a non-empty
                // list; the migrated account is also made active.
                save(ctx, kind, listOf(acct), acct.id)
                out.add(acct)
            }
        }
        return out
    }

    fun active(ctx: Context, kind: PanKind): Account? {
        val all = list(ctx, kind)
        if (all.isEmpty()) return null
        val aid = Prefs.sp(ctx).getString(activeKey(kind), "") ?: ""
        // If the stored id is blank or matches no account, the first account is returned, and that
        // choice is not saved.
        return all.firstOrNull { it.id == aid } ?: all.first()
    }

    fun setActive(ctx: Context, kind: PanKind, id: String) {
        // The id is not checked against the list; active() falls back to the first account when it
        // matches nothing.
        Prefs.sp(ctx).edit().putString(activeKey(kind), id).apply()
    }

    /** 新增/更新账号凭证，返回目标账号并设为当前账号。已有同 token 的账号时只覆盖非空字段。 */
    fun upsert(ctx: Context, kind: PanKind, token: String, token2: String = "", exp: Long = 0L, drive: String = "", name: String = ""): Account {
        val all = list(ctx, kind).toMutableList()
        // 按 token 去重
        val dupIdx = all.indexOfFirst { it.token == token && token.isNotBlank() }
        val target: Account = if (dupIdx >= 0) {
            val old = all[dupIdx]
            old.copy(
                name = if (name.isBlank()) old.name else name,
                token2 = if (token2.isNotBlank()) token2 else old.token2,
                exp = if (exp > 0) exp else old.exp,
                drive = if (drive.isNotBlank()) drive else old.drive
            )
        } else {
            // The default name counts from the current list size, so with two accounts the new one
            // is "<label> 账号3"; after removals, names can repeat.
            val nm = if (name.isNotBlank()) name else "${kind.label} 账号${all.size + 1}"
            Account(UUID.randomUUID().toString(), nm, token, token2, exp, drive)
        }
        // Whether updated or added, target is saved as the active account.
        if (dupIdx >= 0) all[dupIdx] = target else all.add(target)
        save(ctx, kind, all, target.id)
        return target
    }

    fun rename(ctx: Context, kind: PanKind, id: String, name: String) {
        val all = list(ctx, kind).toMutableList()
        val i = all.indexOfFirst { it.id == id }
        if (i < 0) return
        all[i] = all[i].copy(name = name)
        // Keeps the stored active id; only if none is stored does the renamed account's id become
        // the active one.
        save(ctx, kind, all, Prefs.sp(ctx).getString(activeKey(kind), all[i].id) ?: "")
    }

    /** 替换某个账号的 token，并设为当前账号；token 为空则不做任何事 */
    fun replaceToken(ctx: Context, kind: PanKind, id: String, token: String) {
        if (token.isBlank()) return
        val all = list(ctx, kind).toMutableList()
        val i = all.indexOfFirst { it.id == id }
        // For an unknown id, upsert() runs instead, and it updates whichever account already holds
        // the same token if there is one.
        if (i < 0) {
            // 没有则新建一个
            upsert(ctx, kind, token)
            return
        }
        all[i] = all[i].copy(token = token)
        save(ctx, kind, all, all[i].id)
    }

    fun remove(ctx: Context, kind: PanKind, id: String) {
        val all = list(ctx, kind).filter { it.id != id }
        // Removing any account, active or not, makes the first remaining account active, or a
        // blank id when the list becomes empty.
        val newActive = all.firstOrNull()?.id ?: ""
        save(ctx, kind, all, newActive)
    }

    /**
     * Only the two keys are removed, so the next list() runs the legacy migration again if a
     * legacy token is still stored.
     */
    fun clear(ctx: Context, kind: PanKind) {
        Prefs.sp(ctx).edit().remove(listKey(kind)).remove(activeKey(kind)).apply()
    }

    /**
     * Rewrites the whole list each time; activeId is stored as given, without a check against the
     * list.
     */
    private fun save(ctx: Context, kind: PanKind, all: List<Account>, activeId: String) {
        val arr = JSONArray()
        for (a in all) {
            arr.put(
                JSONObject()
                    .put("id", a.id)
                    .put("name", a.name)
                    .put("token", a.token)
                    .put("token2", a.token2)
                    .put("exp", a.exp)
                    .put("drive", a.drive)
            )
        }
        Prefs.sp(ctx).edit()
            .putString(listKey(kind), arr.toString())
            .putString(activeKey(kind), activeId)
            .apply()
    }
}
