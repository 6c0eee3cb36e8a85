/*
 * Talks to the Xunlei drive API at PanKind.XUNLEI.apiBase. The credential is one string of five
 * "|" fields: the site's cookie (which carries the login), the device id, the user id, the expiry
 * of the captcha token in ms, and the captcha token itself. Every drive call sends the cookie, the
 * device id and a captcha token; a missing or expired token is fetched from captcha/init first,
 * and a "captcha_invalid" answer fetches one more and retries once. When captcha/init wants a
 * human check instead, the call fails with a message naming the captcha, which MyDriveActivity
 * turns into the captcha round trip through LoginActivity. Shares cannot be downloaded directly:
 * a file is restored into the own drive first, its link is taken from that copy, and the copy is
 * recorded in CleanupStore so XCleanup can delete it once the download ends. An updated credential
 * is written back to the active AccountStore account it came from.
 */
package com.mitato.downloader.net

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.core.PanKind
import com.mitato.downloader.data.AccountStore
import com.mitato.downloader.data.CleanupStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 迅雷云盘：Cookie 登录，接口要设备号和验证码令牌（x-captcha-token）。
 *  - 公开分享：share（pass_code → pass_code_token）→ share/detail 列目录 → share/restore 转存后取直链。
 *  - 自家盘：files 列目录 → files/{id} 取 web_content_link → files:batchTrash 删除。
 */
class XunleiClient(
    private val ctx: Context,
    cookie: String,
) : PanApi {
    private val kind = PanKind.XUNLEI
    /** 凭证五段：cookie | 设备号 | 用户 id | 验证码到期(ms) | 验证码令牌 */
    private val parts: Array<String> = cookie.split("|").let { p -> Array(5) { p.getOrNull(it).orEmpty() } }
    /** 存在 AccountStore 里的那份凭证，改动后按它找回账号 */
    @Volatile private var stored = cookie
    /**
     * Next-page tokens, keyed by "share id/parent" or "own/parent", then "#" and the page number.
     */
    private val pageTokens = ConcurrentHashMap<String, String>()

    /** 最近一次列目录的摘要，空列表时给用户看。 */
    @Volatile var lastListDebug: String? = null

    /**
     * Without a stored device id a new 32-character hex id is made from a UUID; it reaches
     * AccountStore only when save() next writes the credential, since credential() joins all five
     * parts.
     */
    init { if (parts[1].isBlank()) parts[1] = UUID.randomUUID().toString().replace("-", "") }

    /**
     * The name has to start the string or follow a ';', so for "sessionid" a cookie "xsessionid=1"
     * does not count, and an empty value such as "sessionid=;" does not count either.
     */
    override fun hasLogin(): Boolean = kind.loginCookies.any { name ->
        Regex("(^|;)\\s*" + Regex.escape(name) + "=([^;]+)").find(parts[0])?.groupValues?.get(2)?.isNotBlank() == true
    }

    /**
     * Keeps the status and the parsed body together, so exec can look at the error field before it
     * decides what to throw.
     */
    private class Answer(val code: Int, val o: JsonObject)

    /**
     * HTTP errors do not throw here; only a body that is not a JSON object does. captcha = false
     * is used by captcha/init itself, which avoids recursion.
     */
    private fun call(method: String, path: String, body: JsonObject? = null, captcha: Boolean = true): Answer {
        val b = Request.Builder().url(kind.apiBase + path)
            .header("User-Agent", kind.ua).header("Referer", kind.referer).header("Origin", kind.origin)
            .header("x-device-id", parts[1])
        if (parts[0].isNotBlank()) b.header("Cookie", parts[0])
        if (captcha) b.header("x-captcha-token", captchaToken(method, path))
        /**
         * Without a body the builder stays a GET whatever method is given; every bodyless call in
         * this class passes "GET".
         */
        if (body != null) b.method(method, body.toString().toRequestBody("application/json".toMediaType()))
        UcproClient.http.newCall(b.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            val o = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                ?: throw PanException("迅雷接口返回异常（HTTP ${r.code}）")
            return Answer(r.code, o)
        }
    }

    /** 调接口并检查错误；验证码失效时重取一次再试。 */
    private fun exec(method: String, path: String, body: JsonObject? = null): JsonObject {
        // On captcha_invalid the token is cleared, so the second call's captchaToken fetches a
        // fresh one; there is no third try.
        var a = call(method, path, body)
        if (str(a.o, "error") == "captcha_invalid") {
            parts[4] = ""
            a = call(method, path, body)
        }
        val err = str(a.o, "error")
        // Either a non-2xx status or any non-blank error field counts as a failure.
        if (a.code !in 200..299 || !err.isNullOrBlank()) {
            // A 401 that is not about the captcha is taken as an expired login; every other
            // failure shows error_description, then the error code, then the HTTP status.
            if (a.code == 401 && err != "captcha_invalid") throw PanException("迅雷登录已失效，请到设置里重新登录")
            throw PanException(str(a.o, "error_description") ?: err ?: "迅雷接口错误（HTTP ${a.code}）")
        }
        return a.o
    }

    /** 有效的验证码令牌；没有或过期就向 captcha/init 要，要人机验证时抛出。 */
    @Synchronized private fun captchaToken(method: String, path: String): String {
        // An expiry that does not parse counts as 0, so the token is treated as expired and
        // fetched again.
        if (parts[4].isNotBlank() && (parts[3].toLongOrNull() ?: 0L) > System.currentTimeMillis()) return parts[4]
        val o = call("POST", "/v1/shield/captcha/init", JsonObject().apply {
            // The action is the method and the path without its query, e.g. "GET:/drive/v1/files".
            addProperty("action", "$method:${path.substringBefore('?')}")
            addProperty("device_id", parts[1]); addProperty("captcha_token", parts[4])
            add("meta", JsonObject().apply { addProperty("user_id", parts[2]) })
        }, captcha = false).o
        val token = str(o, "captcha_token")
        // An answer with a url but no token means a human check is wanted, which this code cannot
        // pass, so the message sends the user to the login page.
        if (token.isNullOrBlank()) {
            throw PanException(if (str(o, "url") != null) "迅雷要求人机验证（验证码），请到登录页取验证码"
                else str(o, "error_description") ?: "取验证码失败")
        }
        parts[4] = token
        // expires_in is in seconds, 300 by default, so the token is kept until now + 300 000 ms.
        parts[3] = (System.currentTimeMillis() + (o.get("expires_in")?.asLong ?: 300L) * 1000).toString()
        save()
        return token
    }

    /** 新凭证写回它所属的当前账号。 */
    private fun save() {
        val cred = credential()
        val active = AccountStore.active(ctx, kind) ?: return
        // Only when the active account still holds the credential this client last saved, so after
        // an account switch nothing is overwritten. stored then follows the new value, so the next
        // save still finds the account.
        if (active.token == stored && cred != stored) {
            AccountStore.replaceToken(ctx, kind, active.id, cred)
            stored = cred
        }
    }

    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asString }.getOrNull() }

    private fun enc(s: String) = UcproClient.enc(s)

    /**
     * size comes as a string here and falls back to 0 when it does not parse.
     */
    private fun toEntry(o: JsonObject) = FileEntry(
        fid = str(o, "id").orEmpty(),
        token = "",
        name = str(o, "name") ?: "未命名",
        size = str(o, "size")?.toLongOrNull() ?: 0L,
        isDir = str(o, "kind") == "drive#folder",
        category = str(o, "mime_type").orEmpty(),
    )

    /** 按页取；page_token 记着下一页，末页之后返回空页。 */
    private fun page(path: String, key: String, page: Int): Pair<List<FileEntry>, Boolean> {
        val token = if (page <= 1) "" else pageTokens["$key#$page"] ?: return emptyList<FileEntry>() to false
        // path already carries its query, so limit and page_token are appended with '&'; page 1
        // sends an empty page_token.
        val o = exec("GET", "$path&limit=100&page_token=${enc(token)}")
        val files = o.get("files")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { if (it.isJsonObject) toEntry(it.asJsonObject) else null } ?: emptyList()
        val next = str(o, "next_page_token").orEmpty()
        if (next.isNotBlank()) pageTokens["$key#${page + 1}"] = next
        return files to next.isNotBlank()
    }

    /**
     * The app's root fid "0" becomes the API's empty parent id.
     */
    private fun parent(fid: String) = if (fid == "0") "" else fid

    override fun accountNick(): String? {
        if (!hasLogin()) return null
        return try {
            val o = exec("GET", "/v1/user/me")
            // Learns the user id from "sub" when the credential lacks it and saves it, since
            // captcha/init sends it as meta.user_id.
            if (parts[2].isBlank()) { parts[2] = str(o, "sub").orEmpty(); save() }
            str(o, "name") ?: "已登录"
        } catch (e: Exception) { null }
    }

    // ---------- 公开分享 ----------

    override fun shareToken(pwdId: String, passcode: String): String {
        val o = exec("GET", "/drive/v1/share?share_id=${enc(pwdId)}&pass_code=${enc(passcode)}&limit=1")
        // A missing pass_code_token gives an empty string instead of an error; API errors still
        // throw in exec.
        return str(o, "pass_code_token").orEmpty()
    }

    override fun sharePage(pwdId: String, stoken: String, parentFid: String, page: Int): Pair<List<FileEntry>, Boolean> =
        page("/drive/v1/share/detail?share_id=${enc(pwdId)}&pass_code_token=${enc(stoken)}" +
            "&parent_id=${enc(parent(parentFid))}", "$pwdId/$parentFid", page)

    /** 转存到自己网盘再取直链；已转存过的副本先拿来复用。 */
    override fun shareDownloadUrls(fids: List<String>, tokens: List<String>, pwdId: String, stoken: String): List<String> {
        // A restore writes into the caller's own drive, so a login is needed even for a public
        // share.
        if (!hasLogin()) throw PanException("迅雷分享要先在设置里登录迅雷再下载")
        return fids.map { fid ->
            val old = CleanupStore.take(ctx, fid)
            // A link from a copy that no longer exists fails inside runCatching and leads to a
            // fresh restore; on both paths remember then records the copy that is in use.
            val url = old.takeIf { it.isNotBlank() }?.let { runCatching { link(it) }.getOrNull() }
            if (url != null) { CleanupStore.remember(ctx, fid, old); url }
            else {
                val o = exec("POST", "/drive/v1/share/restore", JsonObject().apply {
                    addProperty("share_id", pwdId); addProperty("pass_code_token", stoken)
                    // An empty parent_id restores into the drive root.
                    addProperty("parent_id", "")
                    add("file_ids", JsonArray().also { it.add(fid) })
                })
                val copy = o.getAsJsonArray("file_ids")?.firstOrNull()?.asString
                    ?: throw PanException("转存失败")
                // The copy is recorded before its link is fetched, so it is still listed for
                // cleanup if link() throws.
                CleanupStore.remember(ctx, fid, copy)
                link(copy)
            }
        }
    }

    // ---------- 自家盘 ----------

    override fun ownList(parentId: String): List<FileEntry> {
        if (!hasLogin()) throw PanException("请先登录${kind.label}")
        // A blank parentId is treated as "0" and so lists the root; the filter leaves out trashed
        // files.
        val p = parent(parentId.ifBlank { "0" })
        val out = mutableListOf<FileEntry>()
        for (n in 1..50) {
            val (files, more) = page("/drive/v1/files?parent_id=${enc(p)}" +
                "&filters=${enc("{\"trashed\":{\"eq\":false}}")}", "own/$p", n)
            out.addAll(files)
            // Rewritten after each page, so after a failure it still describes the last page that
            // succeeded.
            lastListDebug = "parent=${p.ifBlank { "根" }} 第${n}页 ${files.size} 项，累计 ${out.size} 项" +
                (if (more) "，还有下一页" else "")
            if (!more) break
        }
        return out
    }

    private fun link(id: String): String {
        val o = exec("GET", "/drive/v1/files/${enc(id)}?usage=FETCH")
        // A blank web_content_link is treated as missing.
        return str(o, "web_content_link")?.takeIf { it.isNotBlank() } ?: throw PanException("取直链失败")
    }

    override fun ownDownloadUrls(fids: List<String>): List<String> = fids.map { link(it) }

    /** 移入回收站。 */
    override fun deleteFiles(fids: List<String>): Boolean {
        if (fids.isEmpty()) return false
        // All ids go in one batch request, unlike the per-file calls of the share path.
        exec("POST", "/drive/v1/files:batchTrash",
            JsonObject().apply { add("ids", JsonArray().also { a -> fids.forEach { a.add(it) } }) })
        return true
    }

    /** 列目录自检：凭证、账号、验证码、根目录各走一遍，逐行写结果。 */
    fun diagnose(): String {
        // Each step runs on its own and records its error instead of stopping. The captcha step
        // may fetch and save a token, and the root listing refreshes lastListDebug before it is
        // printed.
        val rep = StringBuilder()
        // Only the length of each part is shown, never its content; a 0 marks a missing part.
        rep.appendLine("凭证各段长度：${parts.joinToString("/") { it.length.toString() }}")
        rep.appendLine("登录 Cookie：${if (hasLogin()) "有" else "没有 ${kind.loginCookies}"}")
        rep.appendLine("账号：${accountNick() ?: "取不到"}")
        rep.appendLine("验证码：" + runCatching { captchaToken("GET", "/drive/v1/files"); "有效" }
            .getOrElse { it.message ?: it.toString() })
        rep.appendLine("根目录：" + runCatching { "${ownList("0").size} 项" }.getOrElse { it.message ?: it.toString() })
        lastListDebug?.let { rep.appendLine("上次列目录：$it") }
        return rep.toString()
    }

    override fun downloadHeaders(): Map<String, String> =
        linkedMapOf("User-Agent" to kind.ua, "Referer" to kind.referer)

    /**
     * Includes a generated device id and the latest captcha token and expiry, so the saved
     * credential can reuse them.
     */
    override fun credential(): String = parts.joinToString("|")

    override fun currentCookie(): String = parts[0]
}
