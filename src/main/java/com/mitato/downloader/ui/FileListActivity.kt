/*
 * Lets the user browse a shared folder, tick files and turn them into download tasks. onCreate
 * reads the share kind, id and passcode from the intent, picks a PanApi client and calls boot,
 * which stores the share token in stoken and loads the root listing. enterDir and onBackPressed
 * reload items for a new currentFid, and crumbs records the path. Each listing replaces items with
 * page 1, then collectMore appends pages until one comes back empty. startDownload resolves links
 * through buildTasks, enqueues them with DownloadService and moves to the task list; diagnose
 * probes one link with several header sets and shows the results in a dialog.
 */
package com.mitato.downloader.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mitato.downloader.R
import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.core.LinkContext
import com.mitato.downloader.core.PanKind
import com.mitato.downloader.core.ShareRef
import com.mitato.downloader.data.Prefs
import com.mitato.downloader.engine.DownloadService
import com.mitato.downloader.engine.DownloadTask
import com.mitato.downloader.net.AliyunClient
import com.mitato.downloader.net.PanApi
import com.mitato.downloader.net.UcproClient
import com.mitato.downloader.net.XunleiClient
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 分享文件列表：浏览目录 → 勾选 → 取每个文件的直链 → 入任务队列。
 * 返回上级目录用本地面包屑。
 */
class FileListActivity : AppCompatActivity() {

    private lateinit var kind: PanKind
    private lateinit var pwdId: String
    private lateinit var passcode: String
    private lateinit var cookie: String
    private lateinit var client: PanApi
    /**
     * Empty until boot's shareToken call returns; every later list and link call passes it along.
     */
    private var stoken = ""

    private lateinit var tvPath: TextView
    private lateinit var tvSelected: TextView
    private lateinit var pb: ProgressBar
    private lateinit var rv: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Runs on the main thread, and the SupervisorJob keeps one failed load from cancelling the
     * others; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** The listing that enterDir or onBackPressed started last; the next one cancels it. */
    private var loadJob: Job? = null
    private val items = mutableListOf<FileEntry>()
    /**
     * Holds fids. It is cleared on every directory change, so it only refers to entries in the
     * current items.
     */
    private val selected = mutableSetOf<String>()
    private val crumbs = mutableListOf<Pair<String, String>>()   // fid to name，根为 "0"
    /**
     * After each navigation this equals crumbs.last().first.
     */
    private var currentFid = "0"

    private lateinit var adapter: FileAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_list)

        // A missing kind extra falls back to the default constant, while an unknown name makes
        // valueOf throw.
        kind = PanKind.valueOf(intent.getStringExtra(EX_KIND) ?: "QUARK")
        pwdId = intent.getStringExtra(EX_ID).orEmpty()
        passcode = intent.getStringExtra(EX_PWD).orEmpty()
        cookie = Prefs.cookie(this, kind)
        // Two kinds get dedicated clients with their own stored credentials; every other kind
        // shares UcproClient with the cookie read above.
        client = when (kind) {
            PanKind.ALIYUN -> AliyunClient(this, Prefs.aliyunRefresh(this))
            PanKind.XUNLEI -> XunleiClient(this, Prefs.cookie(this, PanKind.XUNLEI))
            else -> UcproClient(kind, cookie)
        }
        supportActionBar?.title = "${kind.label} · 选择文件"

        tvPath = findViewById(R.id.tvPath)
        tvSelected = findViewById(R.id.tvSelected)
        pb = findViewById(R.id.pbLoading)
        rv = findViewById(R.id.rvFiles)
        tvEmpty = findViewById(R.id.tvEmpty)

        // The first callback refreshes the selection summary when a box is ticked, and the second
        // opens a tapped directory.
        adapter = FileAdapter(items, selected, { updateSelection() }) { enterDir(it) }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        findViewById<Button>(R.id.btnDownload).setOnClickListener { startDownload() }
        findViewById<Button>(R.id.btnDiag).setOnClickListener { diagnose() }

        // The root crumb is added before boot so the path label starts at the root, and so
        // onBackPressed at the root falls through to closing the screen.
        crumbs.add("0" to "分享根目录")
        boot()
    }

    /** 取分享令牌并加载分享根目录第一页。 */
    private fun boot() {
        scope.launch {
            showLoading(true)
            try {
                // The token fetch and the first page run in one IO block, so page 1 is requested
                // with the fresh stoken.
                val first = withContext(Dispatchers.IO) {
                    stoken = client.shareToken(pwdId, passcode)
                    client.sharePage(pwdId, stoken, currentFid, 1)
                }
                items.clear(); items.addAll(first.first)
                // Passing 1 makes collectMore start at page 2.
                collectMore(1)
                render()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(e.message ?: "打开分享失败") } finally { showLoading(false) }
        }
    }

    /** 从 fromPage 之后逐页追加，直到取到空页。 */
    private suspend fun collectMore(fromPage: Int): Unit = withContext(Dispatchers.IO) {
        // The loop ends only at the first empty page. For example, pages 2 and 3 with entries and
        // an empty page 4 mean three extra requests.
        var page = fromPage
        while (true) {
            page++
            val more = client.sharePage(pwdId, stoken, currentFid, page).first
            if (more.isEmpty()) break
            // Added on the main thread, where a cancelled listing adds nothing.
            withContext(Dispatchers.Main) { items.addAll(more) }
        }
    }

    private fun enterDir(entry: FileEntry) {
        currentFid = entry.fid
        crumbs.add(entry.fid to entry.name)
        // Selection is dropped because fids ticked in the old directory would not match the new
        // items.
        selected.clear()
        loadJob?.cancel()
        loadJob = scope.launch {
            showLoading(true)
            try {
                val first = withContext(Dispatchers.IO) { client.sharePage(pwdId, stoken, currentFid, 1) }
                items.clear(); items.addAll(first.first)
                collectMore(1)
                render()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(e.message ?: "打开目录失败") } finally { showLoading(false) }
        }
    }

    private fun render() {
        // Example: crumbs of root plus a "Docs" entry renders as "分享根目录 / Docs".
        tvPath.text = crumbs.joinToString(" / ") { it.second }
        adapter.notifyDataSetChanged()
        tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        updateSelection()
    }

    private fun updateSelection() {
        // Only non-directory entries in the current listing count, and their sizes are summed
        // before formatting.
        val files = items.filter { !it.isDir && it.fid in selected }
        tvSelected.text = if (files.isEmpty()) "未选择文件"
        else "已选 ${files.size} 个 · ${FileEntry.humanSize(files.sumOf { it.size })}"
    }

    private fun startDownload() {
        val files = items.filter { !it.isDir && it.fid in selected }
        if (files.isEmpty()) { toast("先勾选要下载的文件"); return }
        scope.launch {
            showLoading(true)
            try {
                // Link resolution runs on IO; enqueueing and navigation return to the main thread.
                val tasks = withContext(Dispatchers.IO) { buildTasks(files) }
                for (t in tasks) DownloadService.enqueue(this@FileListActivity, t)
                toast("已加入 ${tasks.size} 个下载任务")
                startActivity(Intent(this@FileListActivity, TaskListActivity::class.java))
                // Finishing means back from the task list does not return here.
                finish()
            } catch (e: Exception) {
                toast(e.message ?: "获取直链失败")
            } finally { showLoading(false) }
        }
    }

    /** 批量取直链，取不到的再逐个单独重试，生成下载任务。 */
    internal fun buildTasks(files: List<FileEntry>): List<DownloadTask> {
        // If the batch call throws, an empty list sends every file through the single-file retry
        // below.
        val urls = try {
            client.shareDownloadUrls(files.map { it.fid }, files.map { it.token }, pwdId, stoken)
        } catch (e: Exception) {
            emptyList()
        }
        val list = mutableListOf<DownloadTask>()
        files.forEachIndexed { i, f ->
            val url = urls.getOrNull(i) ?: runCatching {
                client.shareDownloadUrls(listOf(f.fid), listOf(f.token), pwdId, stoken).firstOrNull()
            }.getOrNull() ?: return@forEachIndexed
            // The cookie is read after the link calls, so each task carries the session as it
            // stands at that moment.
            val cookie = client.currentCookie()
            list.add(DownloadTask(
                id = UUID.randomUUID().toString(),
                name = f.name,
                url = url,
                headers = downloadHeaders(kind, cookie),
                totalSize = f.size,
                link = LinkContext(kind, pwdId, stoken, f.fid, f.token, client.credential()),
                kindLabel = kind.label,
            ))
        }
        // Throws only when every file failed; a partial list is returned as is.
        if (list.isEmpty()) throw IllegalStateException("没有取到可用直链，请先到设置里登录账号再试")
        return list
    }

    /** 诊断：取首个选中文件的直链，用 Range 请求一小段打印 HTTP 码/响应体。 */
    private fun diagnose() {
        // Only the first selected file is diagnosed, and an empty selection returns from diagnose
        // itself.
        val f = items.filter { !it.isDir && it.fid in selected }.let {
            if (it.isEmpty()) { toast("先勾选一个文件再点诊断"); return }; it.first()
        }
        scope.launch {
            showLoading(true)
            val report = withContext(Dispatchers.IO) { FileListActivityDiagnoseReport(this@FileListActivity, f)() }
            showLoading(false); showReport(report)
        }
    }

    internal suspend fun buildReport(f: FileEntry): String {
        val rep = StringBuilder()
        rep.appendLine("文件：${f.name}   ${FileEntry.humanSize(f.size)}")
        // Only the cookie's length is reported, not its value.
        rep.appendLine("会话 Cookie 长度：${client.currentCookie().length}")
        val url = client.shareDownloadUrls(listOf(f.fid), listOf(f.token), pwdId, stoken).firstOrNull()
        // When no link comes back, the report stops here with just the header lines.
        if (url == null) return rep.append("取链失败：接口没返回 download_url").toString()
        val host = runCatching { URI(url).host }.getOrDefault("?")
        rep.appendLine("直链 host：$host")
        // Shows at most 150 characters of the query string, or nothing if the URL has no '?'.
        rep.appendLine("直链查询串：${url.substringAfter('?', "").take(150)}")
        rep.appendLine()
        // Header sets shrink step by step from the full set with cookie down to User-Agent
        // only. Each one requests the first 1024 bytes (bytes=0-1023).
        val variants = listOf(
            "A 完整头 + Cookie" to headers(full = true, cookie = true),
            "B 完整头 无Cookie" to headers(full = true, cookie = false),
            "C 只带 UA+Referer" to headers(full = false, cookie = false),
            "D 只带 UA" to mapOf("User-Agent" to kind.ua),
        )
        for ((label, h) in variants) {
            val probe = probe(url, h, range = "bytes=0-1023")
            rep.appendLine("[$label] $probe")
        }
        // 同一 URL 4 个 Range 分片并发请求
        rep.appendLine("\n[E 同一 URL 4 个分片并发]")
        rep.appendLine(probeConcurrent(url, headers(full = true, cookie = true)))
        return rep.toString()
    }

    private fun headers(full: Boolean, cookie: Boolean): Map<String, String> {
        // linkedMapOf keeps insertion order, so headers are sent in the order they are added.
        val h = linkedMapOf("User-Agent" to kind.ua, "Referer" to kind.referer)
        if (full) {
            h["Origin"] = kind.origin
            h["Accept"] = "*/*"
            h["Accept-Language"] = "zh-CN,zh;q=0.9,en;q=0.8"
            h["Cache-Control"] = "no-cache"; h["Pragma"] = "no-cache"
            h["Sec-Fetch-Dest"] = "empty"; h["Sec-Fetch-Mode"] = "cors"; h["Sec-Fetch-Site"] = "same-site"
            kind.secChUa?.let { h["Sec-Ch-Ua"] = it }
        }
        // The cookie header is added only when the client's current cookie is non-blank.
        if (cookie) client.currentCookie().let { if (it.isNotBlank()) h["Cookie"] = it }
        return h
    }

    /** OkHttp 原生请求，返回 HTTP 码/长度/Content-Range，失败时附 body 摘要。 */
    internal fun probe(url: String, h: Map<String, String>, range: String?): String = try {
        // A new client is built for each probe, with a 15 s connect timeout and a 25 s read
        // timeout.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder().url(url).apply {
            h.forEach { (k, v) -> header(k, v) }
            // Range is set after the caller's headers, so it replaces any Range already in h.
            if (range != null) header("Range", range)
        }.build()
        client.newCall(req).execute().use { r ->
            val ok = r.isSuccessful
            // The body is read only for non-success codes. Newlines are flattened and the text is
            // cut to 180 characters to keep each report line short.
            val bodyHint = if (ok) "" else (r.body?.string().orEmpty()
                .replace("\n", " ").take(180))
            "HTTP ${r.code}  len=${r.header("Content-Length") ?: "-"}  cr=${r.header("Content-Range") ?: "-"}" +
                (if (bodyHint.isNotBlank()) "\n      body: $bodyHint" else "")
        }
    } catch (e: Exception) { "异常 ${e.message ?: e.javaClass.simpleName}" }

    /** 同一 URL 起 4 个 Range 分片并发请求。 */
    private suspend fun probeConcurrent(url: String, h: Map<String, String>): String = coroutineScope {
        // Four consecutive 64 KiB slices. Example: i=2 gives start 131072 and bytes=131072-196607.
        val jobs = (0 until 4).map { i ->
            async(Dispatchers.IO) {
                val start = i * 65536L
                probe(url, h, "bytes=$start-${start + 65535}")
            }
        }
        // awaitAll keeps launch order, so each slice label matches its offset. Line breaks in a
        // probe result are flattened so each slice stays on one line.
        jobs.awaitAll().mapIndexed { i, r -> "  分片$i：${r.replace("\n", " ")}" }.joinToString("\n")
    }

    private fun showReport(text: String) {
        val tv = TextView(this).apply {
            // Selectable monospace text keeps the columns aligned and lets the user copy parts of
            // the report.
            this.text = text; setTextIsSelectable(true); textSize = 11f; setPadding(40, 40, 40, 40)
            typeface = Typeface.MONOSPACE
        }
        val scroll = ScrollView(this).apply { addView(tv) }
        AlertDialog.Builder(this).setTitle("下载诊断结果").setView(scroll)
            .setPositiveButton("复制") { _, _ ->
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("diag", text))
                toast("已复制，直接发给我")
            }
            .setNegativeButton("关闭", null).show()
    }

    /**
     * Same set as headers(full = true, cookie = true), but the cookie comes from the caller
     * instead of the client.
     */
    private fun downloadHeaders(kind: PanKind, cookie: String): Map<String, String> {
        val h = linkedMapOf(
            "User-Agent" to kind.ua,
            "Referer" to kind.referer,
            "Origin" to kind.origin,
            "Accept" to "*/*",
            "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8",
            "Cache-Control" to "no-cache", "Pragma" to "no-cache",
            "Sec-Fetch-Dest" to "empty", "Sec-Fetch-Mode" to "cors", "Sec-Fetch-Site" to "same-site",
        )
        kind.secChUa?.let { h["Sec-Ch-Ua"] = it }
        if (cookie.isNotBlank()) h["Cookie"] = cookie
        return h
    }

    /**
     * The list is hidden while loading. The empty hint shows only after loading ends and items is
     * empty.
     */
    private fun showLoading(on: Boolean) {
        pb.visibility = if (on) View.VISIBLE else View.GONE
        rv.visibility = if (on) View.GONE else View.VISIBLE
        tvEmpty.visibility = if (!on && items.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onBackPressed() {
        // Pops the current crumb and reloads its parent; with only the root crumb left, the
        // default back closes the screen.
        if (crumbs.size > 1) {
            crumbs.removeAt(crumbs.size - 1)
            currentFid = crumbs.last().first
            selected.clear()
            loadJob?.cancel()
            loadJob = scope.launch {
                showLoading(true)
                try {
                    val first = withContext(Dispatchers.IO) { client.sharePage(pwdId, stoken, currentFid, 1) }
                    items.clear(); items.addAll(first.first)
                    collectMore(1)
                    render()
                } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(e.message ?: "返回失败") } finally { showLoading(false) }
            }
        } else super.onBackPressed()
    }

    /**
     * Cancelling the scope stops running loads so they do not touch views after the activity is
     * gone.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        private const val EX_KIND = "kind"
        private const val EX_ID = "id"
        private const val EX_PWD = "pwd"
        // Writes the three extras under the same keys onCreate reads, storing the kind by enum
        // name for valueOf.
        fun start(ctx: Context, ref: ShareRef) {
            ctx.startActivity(Intent(ctx, FileListActivity::class.java)
                .putExtra(EX_KIND, ref.kind.name)
                .putExtra(EX_ID, ref.id)
                .putExtra(EX_PWD, ref.passcode))
        }
    }
}
