/*
 * Talks to the Aliyun drive API at PanKind.ALIYUN.apiBase with JSON POSTs. The credential is the
 * account's refresh_token: auth trades it for an access token (sent as a Bearer header), the
 * drive id and the nickname, and keeps a rotated refresh_token as the new credential. When the
 * account is the active one in AccountStore, the fresh tokens are written back there, so the next
 * client starts from them. Listings go by marker: the marker that ends page n is kept to fetch
 * page n+1, so callers can still ask by page number. The app's root fid "0" is the API's "root".
 */
package com.mitato.downloader.net

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.core.PanKind
import com.mitato.downloader.data.AccountStore
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 阿里云盘：refresh_token 换 access_token（Bearer），分享用 share_token（X-Share-Token）。
 *  - 公开分享：get_share_token → list_by_share → get_share_link_download_url。
 *  - 自家盘：file/list → get_download_url → recyclebin/trash。
 */
class AliyunClient(
    private val ctx: Context,
    refreshToken: String,
) : PanApi {
    private val kind = PanKind.ALIYUN
    /**
     * Starts as the constructor's token and is replaced in auth when the refresh answer carries a
     * rotated one; credential() hands this value back, so a caller that saves it keeps the newest
     * token.
     */
    @Volatile private var refresh = refreshToken
    /**
     * Blank means no usable access token: auth only calls /token/refresh when this is blank, and
     * post clears it on a 401 to force a new one.
     */
    @Volatile private var access = ""
    @Volatile private var driveId = ""
    @Volatile private var nick = ""
    /** "父目录#页码" → 取该页用的 marker */
    private val markers = ConcurrentHashMap<String, String>()

    /**
     * Matches the stored account by its refresh token. With exp = now + 90 000 ms the cached
     * token2 and drive are reused and the first call skips /token/refresh; with 30 s left, access
     * stays blank and auth refreshes. nick is not restored here, so accountNick then answers
     * "已登录".
     */
    init {
        // 存着的 access_token 还有一分钟以上有效期就直接用
        AccountStore.list(ctx, kind).firstOrNull { it.token == refreshToken }?.let {
            if (it.exp > System.currentTimeMillis() + 60_000 && it.token2.isNotBlank()) {
                access = it.token2; driveId = it.drive
            }
        }
    }

    /**
     * Only checks that a token is present; nothing is sent to the server.
     */
    override fun hasLogin(): Boolean = refresh.isNotBlank()

    /**
     * With bearer true, auth() runs while the request is built and may itself post to
     * /token/refresh; that inner call passes bearer = false, so it never asks for a token and
     * cannot recurse.
     */
    private fun post(path: String, body: JsonObject, share: String? = null, bearer: Boolean = true, retry: Boolean = true): JsonObject {
        val b = Request.Builder().url(kind.apiBase + path)
            .header("User-Agent", kind.ua).header("Referer", kind.referer).header("Origin", kind.origin)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        if (bearer) b.header("Authorization", "Bearer ${auth()}")
        share?.let { b.header("X-Share-Token", it) }
        UcproClient.http.newCall(b.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // A body that is not a JSON object becomes null, so the error below falls back to the
            // HTTP code.
            val o = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            // Only bearer calls retry, and only once: the repeat runs with retry = false, its
            // auth() sees the blank access and refreshes, and a second 401 falls through to the
            // error.
            if (r.code == 401 && bearer && retry) {
                // access_token 过期：清掉重换一次
                access = ""
                return post(path, body, share, bearer, false)
            }
            if (!r.isSuccessful || o == null) {
                throw PanException(o?.let { str(it, "message") } ?: "阿里云盘接口异常（HTTP ${r.code}）")
            }
            return o
        }
    }

    /** 需要时用 refresh_token 换 access_token。 */
    @Synchronized private fun auth(): String {
        if (access.isNotBlank()) return access
        if (refresh.isBlank()) throw PanException("请先登录${kind.label}")
        val old = refresh
        val o = post("/token/refresh", JsonObject().apply { addProperty("refresh_token", old) }, bearer = false)
        access = str(o, "access_token") ?: throw PanException("登录已过期，请重新登录阿里云盘")
        // When the answer has no new refresh_token, the old one stays valid and is kept.
        refresh = str(o, "refresh_token") ?: old
        driveId = str(o, "default_drive_id").orEmpty()
        nick = str(o, "nick_name") ?: str(o, "user_name") ?: ""
        // expires_in is in seconds; without it 7200 s is assumed, so exp = now + 7 200 000 ms.
        val exp = System.currentTimeMillis() + (o.get("expires_in")?.asLong ?: 7200L) * 1000
        val active = AccountStore.active(ctx, kind)
        // Written back only while the active account still holds the token used here. replaceToken
        // first moves the account to the rotated token, then upsert stores the access token,
        // expiry and drive id under it, where a later client's init can find them. Without an
        // active match, the rotated token lives only in this instance.
        if (active != null && active.token == old) {
            if (refresh != old) AccountStore.replaceToken(ctx, kind, active.id, refresh)
            AccountStore.upsert(ctx, kind, refresh, access, exp, driveId)
        }
        return access
    }

    private fun drive(): String { auth(); return driveId }

    override fun accountNick(): String? = try { auth(); nick.ifBlank { "已登录" } } catch (e: Exception) { null }

    /**
     * Null for a missing key, a JSON null, or a value asString rejects, such as an object or
     * array.
     */
    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asString }.getOrNull() }

    private fun root(fid: String) = if (fid.isBlank() || fid == "0") "root" else fid

    private fun toEntry(o: JsonObject) = FileEntry(
        fid = str(o, "file_id").orEmpty(),
        token = "",
        name = str(o, "name") ?: "未命名",
        size = o.get("size")?.takeIf { !it.isJsonNull }?.asLong ?: 0L,
        isDir = str(o, "type") == "folder",
        category = str(o, "category").orEmpty(),
    )

    /** 按页取列表；marker 取不到（上一页已是末页）时返回空页且不发请求。 */
    private fun page(path: String, parent: String, page: Int, share: String?, extra: JsonObject): Pair<List<FileEntry>, Boolean> {
        // Page 1 needs no marker. Page n reads the marker that page n−1 stored, so asking for page
        // 3 before page 2 was fetched returns an empty page with no request.
        val key = "$parent#$page"
        val marker = if (page <= 1) "" else markers[key] ?: return emptyList<FileEntry>() to false
        // These properties are written into the caller's object, which then is the request body.
        extra.addProperty("parent_file_id", root(parent)); extra.addProperty("limit", 100)
        extra.addProperty("marker", marker)
        // Share listings go without a Bearer header and rely on the X-Share-Token; own listings
        // pass a null share and so are authorised.
        val o = post(path, extra, share, bearer = share == null)
        val items = o.get("items")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { if (it.isJsonObject) toEntry(it.asJsonObject) else null } ?: emptyList()
        val next = str(o, "next_marker").orEmpty()
        if (next.isNotBlank()) markers["$parent#${page + 1}"] = next
        return items to next.isNotBlank()
    }

    override fun shareToken(pwdId: String, passcode: String): String {
        val o = post("/v2/share_link/get_share_token",
            JsonObject().apply { addProperty("share_id", pwdId); addProperty("share_pwd", passcode) }, bearer = false)
        return str(o, "share_token") ?: throw PanException("分享不存在或已失效")
    }

    override fun sharePage(pwdId: String, stoken: String, parentFid: String, page: Int): Pair<List<FileEntry>, Boolean> =
        page("/adrive/v2/file/list_by_share", parentFid, page, stoken, JsonObject().apply { addProperty("share_id", pwdId) })

    /**
     * One request per fid. bearer keeps its default here, so share links also need a logged-in
     * account and may trigger auth.
     */
    override fun shareDownloadUrls(fids: List<String>, tokens: List<String>, pwdId: String, stoken: String): List<String> =
        fids.map { fid ->
            val o = post("/v2/file/get_share_link_download_url", JsonObject().apply {
                // Asks for a link that is valid for 600 seconds.
                addProperty("share_id", pwdId); addProperty("file_id", fid); addProperty("expire_sec", 600)
            }, stoken)
            str(o, "download_url") ?: str(o, "url") ?: throw PanException("获取直链失败")
        }

    /**
     * Pages of 100, capped at 50, so at most 5 000 entries are returned; anything beyond that is
     * not listed.
     */
    override fun ownList(parentId: String): List<FileEntry> {
        if (!hasLogin()) throw PanException("请先登录${kind.label}")
        val out = mutableListOf<FileEntry>()
        for (p in 1..50) {
            val (items, more) = page("/adrive/v3/file/list", parentId, p, null,
                JsonObject().apply { addProperty("drive_id", drive()) })
            out.addAll(items)
            if (!more) break
        }
        return out
    }

    override fun ownDownloadUrls(fids: List<String>): List<String> = fids.map { fid ->
        val o = post("/v2/file/get_download_url",
            JsonObject().apply { addProperty("drive_id", drive()); addProperty("file_id", fid) })
        str(o, "url") ?: throw PanException("取直链失败（登录可能已过期）")
    }

    /** 逐个移入回收站。 */
    override fun deleteFiles(fids: List<String>): Boolean {
        // An empty list does nothing and returns false. Each fid is its own request, so a failure
        // midway throws after the earlier files are already in the recycle bin.
        if (fids.isEmpty()) return false
        for (fid in fids) post("/v2/recyclebin/trash",
            JsonObject().apply { addProperty("drive_id", drive()); addProperty("file_id", fid) })
        return true
    }

    /**
     * Only the client headers go with a download: no Authorization and no Cookie.
     */
    override fun downloadHeaders(): Map<String, String> =
        linkedMapOf("User-Agent" to kind.ua, "Referer" to kind.referer, "Origin" to kind.origin)

    /** 当前 refresh_token（换过就是新的）。 */
    override fun credential(): String = refresh

    /** 阿里下载不带 Cookie。 */
    override fun currentCookie(): String = ""
}
