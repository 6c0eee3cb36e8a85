/*
 * Talks to a cloud-drive web API whose hosts, product codes and header values come from the
 * injected PanKind. It covers public shares (token, listing, direct links) and the logged-in
 * user's own drive (listing, direct links, deletion). Every request is built by builder, which
 * attaches browser-style headers and the current cookieHeader. It then goes through exec, which
 * merges any Set-Cookie into cookieHeader before checking the HTTP status and the JSON code field.
 * Share access needs shareToken first, and its stoken is passed on to sharePage and
 * shareDownloadUrls. cookieHeader is the only mutable state, and it is handed out through
 * downloadHeaders, credential and currentCookie.
 */
package com.mitato.downloader.net

import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.core.PanKind
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 夸克 / UC 网盘——同一套接口（UcproClient），仅差域名与常量，
 * 由 PanKind 注入实例化。
 *
 *  - 公开分享：POST /share/sharepage/token 取 stoken；GET /share/sharepage/detail 列目录；
 *    POST /file/download 带 stoken 取直链。
 *  - 自家盘（需登录）：GET /file/sort 列目录；POST /file/download 取直链；POST /file/delete 删除。
 * 登录认证：cookie 原样放进 Cookie 头、原样回带；Set-Cookie 按"同名覆盖、新增追加"原位改写。
 * 请求带全套 Sec-Fetch-* / Sec-Ch-Ua 头。
 */
class UcproClient(
    private val kind: PanKind,
    cookie: String,
) : PanApi {

    companion object {
        /**
         * One OkHttpClient lives in the companion and is shared by every instance, so all kinds
         * reuse the same connection pool and timeouts.
         */
        val http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        /**
         * Form-encodes values placed in query strings; for example, the colons in
         * file_type:asc,updated_at:desc become %3A.
         */
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }

    @Volatile private var cookieHeader: String = cookie

    /**
     * Shared query prefix appended to every endpoint, with pr and ve taken from the kind.
     */
    private fun baseQuery() = "pr=${kind.pr}&fr=pc&sys=win32&ve=${kind.ve}"

    override fun hasLogin(): Boolean {
        if (cookieHeader.isBlank()) return false
        // Logged in means at least one of kind.loginCookies is present with a non-blank value. The
        // regex anchors the name to the start or a semicolon, so for name st the string "ast=1"
        // does not match but "a=1; st=2" does.
        return kind.loginCookies.any { name ->
            Regex("(^|;)\\s*" + Regex.escape(name) + "=([^;]+)")
                .find(cookieHeader)?.groupValues?.get(2)?.isNotBlank() == true
        }
    }

    /**
     * header() replaces rather than appends, so each name is sent once; Cookie is added only when
     * cookieHeader is non-blank, and Sec-Ch-Ua only when the kind defines one.
     */
    private fun builder(url: String): Request.Builder = Request.Builder()
        .url(url)
        .header("User-Agent", kind.ua)
        .header("Referer", kind.referer)
        .header("Origin", kind.origin)
        .header("Accept", "application/json, text/plain, */*")
        .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
        .header("Cache-Control", "no-cache").header("Pragma", "no-cache")
        .header("Sec-Fetch-Dest", "empty").header("Sec-Fetch-Mode", "cors")
        .header("Sec-Fetch-Site", "same-site")
        .also { b -> kind.secChUa?.let { b.header("Sec-Ch-Ua", it) } }
        .also { b -> if (cookieHeader.isNotBlank()) b.header("Cookie", cookieHeader) }

    /** 把 Set-Cookie 的 name:value 就地写回原 cookie 串（同名覆盖、新名追加）。 */
    private fun absorbCookies(resp: Response) {
        val sets = resp.headers("Set-Cookie")
        if (sets.isEmpty()) return
        val m = LinkedHashMap<String, String>()
        // Existing pairs go into an insertion-ordered map, so an overwritten name keeps its
        // position and a new name goes last; pieces without '=' or with an empty name are dropped.
        for (pair in cookieHeader.split(";")) {
            val i = pair.indexOf('='); if (i <= 0) continue
            m[pair.substring(0, i).trim()] = pair.substring(i + 1).trim()
        }
        for (sc in sets) {
            // Only the name=value part before the first ';' counts, and attributes such as Path or
            // Expires are ignored. For example, "a=1; b=2" plus Set-Cookie "b=3; Path=/" and "c=4"
            // becomes "a=1; b=3; c=4".
            val nv = sc.substringBefore(';'); val i = nv.indexOf('='); if (i <= 0) continue
            val k = nv.substring(0, i).trim(); val v = nv.substring(i + 1).trim()
            if (k.isNotEmpty()) m[k] = v
        }
        cookieHeader = m.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /** 执行请求，校验包装的 {code,message,data}，返回整个响应对象。 */
    private fun exec(req: Request): JsonObject {
        // Cookies are absorbed before any check, so even a failing response refreshes
        // cookieHeader; use closes the response on every path, including the throws.
        http.newCall(req).execute().use { resp ->
            absorbCookies(resp)
            val text = resp.body?.string().orEmpty()
            // 401 and 412 are reported as an expired login whatever the body says.
            if (resp.code == 401 || resp.code == 412)
                throw PanException("登录已失效，请到设置里重新登录")
            if (text.isBlank()) throw PanException("服务器无响应（HTTP ${resp.code}）")
            val o = try {
                JsonParser.parseString(text).asJsonObject
            } catch (e: Exception) {
                throw PanException("接口返回异常（HTTP ${resp.code}）")
            }
            val c = o.get("code")
            // A missing or null code counts as success; a nonzero code throws with message, or
            // else error, passed through friendly.
            if (c != null && !c.isJsonNull && c.asInt != 0) {
                val msg = str(o, "message") ?: str(o, "error") ?: "接口返回错误"
                throw PanException(friendly(c.asInt, msg))
            }
            return o
        }
    }

    /** 已知错误码转成明确中文；其余保留接口原话并附上代码。 */
    private fun friendly(code: Int, msg: String): String = when (code) {
        // Code 41004 yields a fixed text saying an extraction code is needed; an unknown code
        // 50000 with message "busy" yields "busy（代码 50000）".
        41006 -> "提取码错误"
        41004 -> "分享需要提取码"
        41008 -> "分享已被取消或过期"
        41010 -> "该分享包含违规内容，已被屏蔽"
        31001 -> "账号未登录"
        31002 -> "登录已过期"
        else -> "$msg（代码 $code）"
    }

    // ---------- 安全取值 ----------
    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asString }.getOrNull() }
    /**
     * Returns null unless the field is a JSON object, so callers handle a missing or mistyped data
     * with a single ?: branch.
     */
    private fun obj(o: JsonObject, k: String): JsonObject? =
        o.get(k)?.takeIf { it.isJsonObject }?.asJsonObject

    // ---------- 公开分享 ----------

    /** POST /1/clouddrive/share/sharepage/token → data.stoken。 */
    override fun shareToken(pwdId: String, passcode: String): String {
        // The passcode is sent exactly as given, so an empty string is sent for shares without
        // one.
        val body = JsonObject().apply { addProperty("pwd_id", pwdId); addProperty("passcode", passcode) }
        // A missing data object is reported as a nonexistent or expired share, while a data object
        // without stoken gets its own error.
        val data = obj(
            exec(builder("${kind.apiBase}/1/clouddrive/share/sharepage/token?${baseQuery()}")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()), "data")
            ?: throw PanException("分享不存在或已失效")
        return str(data, "stoken") ?: throw PanException("未取到分享凭证")
    }

    /** GET /1/clouddrive/share/sharepage/detail → (条目, 是否还有下一页)。 */
    override fun sharePage(pwdId: String, stoken: String, pdirFid: String, page: Int): Pair<List<FileEntry>, Boolean> {
        // Pages hold 50 entries, folders first and then newest first; _fetch_total=1 requests
        // metadata._total, which hasMore relies on.
        val url = "${kind.apiBase}/1/clouddrive/share/sharepage/detail?${baseQuery()}" +
            "&pwd_id=${enc(pwdId)}&stoken=${enc(stoken)}&pdir_fid=${enc(pdirFid)}" +
            "&force=0&_page=$page&_size=50&_fetch_banner=0&_fetch_share=0&_fetch_total=1" +
            "&_sort=${enc("file_type:asc,updated_at:desc")}&ver=2&fetch_share_full_path=0"
        val root = exec(builder(url).get().build())
        val data = obj(root, "data") ?: throw PanException("读取分享列表失败")
        val items = data.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { if (it.isJsonObject) toEntry(it.asJsonObject) else null } ?: emptyList()
        val total = obj(root, "metadata")?.get("_total")?.takeIf { !it.isJsonNull }
            ?.let { runCatching { it.asLong }.getOrNull() } ?: 0L
        // With total 120, page 2 gives 100 < 120, so true, and page 3 gives 150, so false. With no
        // total, paging continues until a page comes back empty.
        val hasMore = items.isNotEmpty() && (if (total > 0) page.toLong() * 50L < total else true)
        return items to hasMore
    }

    /**
     * Missing fields become empty strings, 0 or false rather than errors. For dir, asInt is tried
     * first; if it throws, e.asBoolean supplies the result, so true/false values work as well.
     */
    private fun toEntry(o: JsonObject): FileEntry = FileEntry(
        fid = str(o, "fid").orEmpty(),
        token = str(o, "share_fid_token").orEmpty(),
        name = str(o, "file_name") ?: str(o, "name") ?: "未命名",
        size = o.get("size")?.takeIf { !it.isJsonNull }
            ?.let { runCatching { it.asLong }.getOrElse { 0L } } ?: 0L,
        // dir 可能是数字也可能是布尔值
        isDir = (o.get("dir")?.takeIf { !it.isJsonNull }
            ?.let { e -> runCatching { e.asInt != 0 }.getOrDefault(e.asBoolean) }) ?: false,
        category = str(o, "obj_category").orEmpty(),
    )

    /** POST /1/clouddrive/file/download（带 stoken）→ 直链列表；依次试三组查询参数，取到非空即返回。 */
    override fun shareDownloadUrls(fids: List<String>, tokens: List<String>, pwdId: String, stoken: String): List<String> {
        val body = JsonObject().apply {
            add("fids", JsonArray().also { a -> fids.forEach { a.add(it) } })
            add("fids_token", JsonArray().also { a -> tokens.forEach { a.add(it) } })
            addProperty("pwd_id", pwdId); addProperty("stoken", stoken)
        }
        val paths = listOf(
            "${kind.apiBase}/1/clouddrive/file/download?${baseQuery()}&uc_param_str=",
            "${kind.apiBase}/1/clouddrive/file/download?${baseQuery()}&uc_param_str=&entry=ft",
            "${kind.apiBase}/1/clouddrive/file/download?${baseQuery()}&uc_param_str=&fr=android",
        )
        var lastErr: String? = null
        // Variants are tried in order, and a PanException or an empty list moves on to the next.
        // Only the last error message is kept; other exceptions, such as network IO errors, are
        // not caught and end the loop at once.
        for (path in paths) {
            try {
                val urls = parseUrls(exec(
                    builder(path).post(body.toString().toRequestBody("application/json".toMediaType())).build()))
                if (urls.isNotEmpty()) return urls
            } catch (e: PanException) { lastErr = e.message }
        }
        // The generic message appears only when every variant answered without error but yielded
        // no links.
        throw PanException(lastErr ?: "获取直链失败（可能需要在设置里登录后再试）")
    }

    /** 从响应里抽 download_url：data 是数组或 {list} 皆可。 */
    private fun parseUrls(res: JsonObject): List<String> {
        val out = mutableListOf<String>()
        val d = res.get("data") ?: return out
        // Any other shape of data, and any entry lacking a non-blank download_url, adds nothing,
        // so an empty list can come back without an error.
        val arr = when {
            d.isJsonArray -> d.asJsonArray
            d.isJsonObject -> d.asJsonObject.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: return out
        for (el in arr) {
            if (el.isJsonObject) str(el.asJsonObject, "download_url")?.takeIf { it.isNotBlank() }?.let(out::add)
        }
        return out
    }

    // ---------- 登录（nick） ----------

    override fun accountNick(): String? {
        // No request is made without login cookies. Any failure returns null, and a successful
        // reply with neither nickname field still returns a placeholder.
        if (!hasLogin()) return null
        val url = if (kind == PanKind.UC)
            "https://drive.uc.cn/account/info?${baseQuery()}"
        else
            "https://pan.quark.cn/account/info?${baseQuery()}"
        return try {
            val data = obj(exec(builder(url).get().build()), "data") ?: return null
            str(data, "nickname") ?: str(data, "nick_name") ?: "已登录"
        } catch (e: Exception) {
            null
        }
    }

    // ---------- 自家盘（API·登录）----------

    override fun ownList(parentId: String): List<FileEntry> {
        if (!hasLogin()) throw PanException("请先登录${kind.label}")
        // A blank parent id is replaced by "0" before encoding.
        val parent = parentId.ifBlank { "0" }
        val out = mutableListOf<FileEntry>()
        var total = -1L
        // At most 50 pages of 100 (5000 entries) are fetched. The loop stops early on a missing
        // data object, an empty page, or once the collected count reaches the total read from the
        // first page; a total of 0 leaves only the empty-page and page-limit stops.
        for (page in 1..50) {
            val url = "${kind.apiBase}/1/clouddrive/file/sort?${baseQuery()}" +
                "&pdir_fid=${enc(parent)}&_page=$page&_size=100&_fetch_total=1&_fetch_all=0" +
                "&_sort=${enc("file_type:asc,updated_at:desc")}"
            val root = exec(builder(url).get().build())
            val data = obj(root, "data") ?: break
            val items = data.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            if (items == null || items.size() == 0) break
            items.forEach { if (it.isJsonObject) out.add(toEntry(it.asJsonObject)) }
            if (total < 0) total = obj(root, "metadata")?.get("_total")?.takeIf { !it.isJsonNull }
                ?.let { runCatching { it.asLong }.getOrNull() } ?: 0L
            if (total > 0 && out.size >= total) break
        }
        return out
    }

    /** POST /file/download → 直链。 */
    override fun ownDownloadUrls(fids: List<String>): List<String> {
        // An empty list returns at once without any network call.
        if (fids.isEmpty()) return emptyList()
        val body = JsonObject().apply { add("fids", JsonArray().also { a -> fids.forEach { a.add(it) } }) }
        // 同一接口依次试三组查询参数，取到非空即返回
        val paths = listOf(
            "${kind.apiBase}/1/clouddrive/file/download?${baseQuery()}&uc_param_str=",
            "${kind.apiBase}/1/clouddrive/file/download?${baseQuery()}&uc_param_str=&entry=ft",
            "${kind.apiBase}/1/clouddrive/file/download?${baseQuery()}&uc_param_str=&fr=android",
        )
        var lastErr: String? = null
        // Same fallback as shareDownloadUrls, but the body carries only fids, with no share token.
        for (url in paths) {
            try {
                val urls = parseUrls(exec(
                    builder(url).post(body.toString().toRequestBody("application/json".toMediaType())).build()))
                if (urls.isNotEmpty()) return urls
            } catch (e: PanException) { lastErr = e.message }
        }
        throw PanException(lastErr ?: "取直链失败（登录可能已过期）")
    }

    /** POST /file/delete（action_type=2）。 */
    override fun deleteFiles(fids: List<String>): Boolean {
        // Returns false for an empty list; otherwise any failure surfaces as an exception from
        // exec, so true means the API answered with code 0.
        if (fids.isEmpty()) return false
        val body = JsonObject().apply {
            addProperty("action_type", 2)
            add("filelist", JsonArray().also { a -> fids.forEach { a.add(it) } })
            add("exclude_fids", JsonArray())
        }
        exec(builder("${kind.apiBase}/1/clouddrive/file/delete?${baseQuery()}")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build())
        return true
    }

    // ---------- 凭证供给 ----------

    override fun downloadHeaders(): Map<String, String> = linkedMapOf<String, String>().apply {
        // Mirrors builder's headers except Accept, so a separate download can present the same
        // identity. The values are read at call time, so the map includes cookies merged by
        // earlier requests.
        put("User-Agent", kind.ua); put("Referer", kind.referer); put("Origin", kind.origin)
        put("Accept", "*/*")
        put("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
        put("Cache-Control", "no-cache"); put("Pragma", "no-cache")
        put("Sec-Fetch-Dest", "empty"); put("Sec-Fetch-Mode", "cors")
        put("Sec-Fetch-Site", "same-site")
        kind.secChUa?.let { put("Sec-Ch-Ua", it) }
        cookieHeader.takeIf { it.isNotBlank() }?.let { put("Cookie", it) }
    }

    /**
     * Returns the live cookie string, including every Set-Cookie update merged so far;
     * currentCookie returns the same value.
     */
    override fun credential(): String = cookieHeader

    override fun currentCookie(): String = cookieHeader
}
