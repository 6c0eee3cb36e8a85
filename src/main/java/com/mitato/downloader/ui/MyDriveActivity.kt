/*
 * Browses the user's own files on one cloud-drive platform at a time, picked by a tab, and lets
 * them open folders, preview, copy a direct link, move items to the recycle bin or download.
 * switchKind resets all navigation state and rebuilds the PanApi client. load then runs
 * client.ownList off the main thread and render pushes the result into the shared items and
 * selected collections that DriveAdapter reads. Navigation is a stack of (fid, name) crumbs whose
 * top always matches currentFid. Downloads resolve direct URLs in buildTasks and hand DownloadTask
 * objects to DownloadService before opening the task list. onResume rebuilds the client from
 * stored credentials and reloads after a captcha round trip or when the account count changes.
 */
package com.mitato.downloader.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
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
import com.mitato.downloader.data.AccountStore
import com.mitato.downloader.data.Prefs
import com.mitato.downloader.engine.DownloadService
import com.mitato.downloader.engine.DownloadTask
import com.mitato.downloader.net.AliyunClient
import com.mitato.downloader.net.PanApi
import com.mitato.downloader.net.UcproClient
import com.mitato.downloader.net.XunleiClient

import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 我的网盘：浏览夸克 / UC / 阿里云盘 / 迅雷自己网盘里的文件。
 * 点文件夹进入、面包屑返回、多选下载、删除进回收站。
 */
class MyDriveActivity : AppCompatActivity() {

    private lateinit var tvPath: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var pb: ProgressBar
    private lateinit var rv: RecyclerView
    private lateinit var btnAccount: Button
    private lateinit var tabQuark: Button
    private lateinit var tabUc: Button
    private lateinit var tabAliyun: Button
    private lateinit var tabXunlei: Button

    /** 去登录页取验证码后回来时，onResume 重建客户端并重列目录。 */
    private var reloadOnResume = false

    /**
     * Assigned first by switchKind from onCreate. Every method that talks to the platform relies
     * on that having run, and kind and client must always be changed together.
     */
    private lateinit var client: PanApi
    private var kind: PanKind = PanKind.QUARK

    /**
     * Main dispatcher so coroutine bodies can touch views directly between withContext(IO) calls.
     * SupervisorJob keeps one failed launch from cancelling the others. The whole scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** The listing load started last; a new load or a tab switch cancels it. */
    private var loadJob: Job? = null
    /**
     * The adapter holds this same list instance, so it is only mutated in place (clear/addAll)
     * followed by notifyDataSetChanged, never reassigned.
     */
    private val items = mutableListOf<FileEntry>()
    /**
     * Holds fids, not entries. It is emptied on every successful load and tab switch, so a
     * selection never survives a change of folder.
     */
    private val selected = linkedSetOf<String>()
    private lateinit var adapter: DriveAdapter

    /** 面包屑：每切一个网盘页签要从头重建。 */
    private val crumbs = mutableListOf<Pair<String, String>>()
    /**
     * Kept equal to crumbs.last().first; enterDir, goUp and switchKind each update both.
     */
    private var currentFid = ROOT
    /**
     * Snapshot of how many accounts the tab had when it was last switched to; -1 until the first
     * switchKind. onResume compares against it to detect a login or removal made elsewhere.
     */
    private var accountCountAtLoad = -1

    /** 当前账号对应的客户端。哪个页签在前台就指到哪个平台。 */
    private fun buildClient(k: PanKind): PanApi = when (k) {
        // Credentials are read from Prefs at call time, so calling buildClient again after a login
        // picks up the newly saved values.
        PanKind.ALIYUN -> AliyunClient(this, Prefs.aliyunRefresh(this))
        PanKind.XUNLEI -> XunleiClient(this, Prefs.cookie(this, PanKind.XUNLEI))
        else -> UcproClient(k, Prefs.cookie(this, k))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_drive)
        supportActionBar?.title = "我的网盘"

        tvPath = findViewById(R.id.tvPath)
        tvEmpty = findViewById(R.id.tvEmpty)
        pb = findViewById(R.id.pbLoading)
        rv = findViewById(R.id.rvFiles)
        btnAccount = findViewById(R.id.btnAccount)
        tabQuark = findViewById(R.id.tabQuark)
        tabUc = findViewById(R.id.tabUc)
        tabAliyun = findViewById(R.id.tabAliyun)
        tabXunlei = findViewById(R.id.tabXunlei)

        // Callbacks in order: selection changed, folder tapped, file action menu, folder action
        // menu. The adapter must exist before switchKind runs, because that path calls
        // notifyDataSetChanged.
        adapter = DriveAdapter(items, selected, { updateBottom() }, { enterDir(it) }, { showFileActions(it) }, { showDirActions(it) })
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        tabQuark.setOnClickListener { switchKind(PanKind.QUARK) }
        tabUc.setOnClickListener { switchKind(PanKind.UC) }
        tabAliyun.setOnClickListener { switchKind(PanKind.ALIYUN) }
        tabXunlei.setOnClickListener { switchKind(PanKind.XUNLEI) }
        btnAccount.setOnClickListener { showAccountDialog() }
        tvPath.setOnClickListener { goUp() }
        findViewById<Button>(R.id.btnAccountCenter).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.btnDownloadPicked).setOnClickListener { downloadPicked() }

        // 迅雷页签下点空白提示，跑一次列目录自检并把报告摊出来。
        tvEmpty.setOnClickListener {
            if (kind == PanKind.XUNLEI) runXunleiDiag()
        }

        // Opens on the QUARK tab; this is also where client is first initialised.
        switchKind(PanKind.QUARK)
    }

    /**
     * Also reused by the account dialog to reload after the active account changes. Crumbs restart
     * with a single root entry labelled with the platform name, which is what lets goUp and
     * onBackPressed stop there.
     */
    private fun switchKind(k: PanKind) {
        kind = k
        client = buildClient(k)
        crumbs.clear()
        crumbs.add(ROOT to k.label)
        currentFid = ROOT
        selected.clear()
        loadJob?.cancel()
        refreshTabs()
        refreshAccountLabel()
        accountCountAtLoad = AccountStore.list(this, k).size

        if (!k.implemented) {
            toast("${k.label} 还没接入")
            return
        }
        // Without a login no network call is made; the list is cleared and the empty hint is
        // turned into a login prompt instead.
        if (!client.hasLogin()) {
            items.clear(); adapter.notifyDataSetChanged()
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "${k.label} 还没登录，点上面的账号按钮登录"
            showLoading(false)
            tvPath.text = k.label
            return
        }
        load(currentFid)
    }

    /** 当前页签不透明并在文字前加「●」，其余半透明。 */
    private fun refreshTabs() {
        // Any existing marker is stripped before adding one, so repeated calls never stack "● ● "
        // on the active tab.
        fun paint(btn: Button, on: Boolean) {
            btn.alpha = if (on) 1f else 0.5f
            btn.text = if (on) "● " + btn.text.toString().replace("● ", "")
            else btn.text.toString().replace("● ", "")
        }
        paint(tabQuark, kind == PanKind.QUARK)
        paint(tabUc, kind == PanKind.UC)
        paint(tabAliyun, kind == PanKind.ALIYUN)
        paint(tabXunlei, kind == PanKind.XUNLEI)
    }

    /** 顶上显示当前账号；多账号时附上账号总数。 */
    private fun refreshAccountLabel() {
        val active = AccountStore.active(this, kind)
        val n = AccountStore.list(this, kind).size
        // For example, three accounts give the suffix "（共 3 个账号）"; a single account shows only its
        // name.
        btnAccount.text = when {
            active == null -> "${kind.label} · 未登录（点这里登录）"
            else -> "${kind.label} · ${active.name}" +
                    (if (n > 1) "（共 $n 个账号）" else "") + "  ▾"
        }
    }

    /** 切换 / 管理当前页签下的账号。 */
    private var dialogRef: AlertDialog? = null
    /**
     * Rows are built in code and sized in dp via the screen density, e.g. at density 2.75, 8dp
     * becomes 22px. dialogRef is stored so a row's click handler can dismiss the dialog that is
     * only created after the rows.
     */
    private fun showAccountDialog() {
        val dp = resources.displayMetrics.density
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt())
        }
        val active = AccountStore.active(this, kind)
        AccountStore.list(this, kind).forEach { acc ->
            val row = TextView(this).apply {
                text = (if (acc.id == active?.id) "● " else "○ ") + acc.name
                textSize = 16f
                setPadding((12 * dp).toInt(), (14 * dp).toInt(), (12 * dp).toInt(), (14 * dp).toInt())
                setOnClickListener {
                    // Switching the active account and then re-running switchKind rebuilds the
                    // client with that account's stored credentials and lists its root.
                    AccountStore.setActive(this@MyDriveActivity, kind, acc.id)
                    dialogRef?.dismiss()
                    switchKind(kind)
                }
                setOnLongClickListener {
                    AlertDialog.Builder(this@MyDriveActivity)
                        .setMessage("删除账号「${acc.name}」？")
                        .setPositiveButton("删除") { _, _ ->
                            AccountStore.remove(this@MyDriveActivity, kind, acc.id)
                            switchKind(kind)
                        }
                        .setNegativeButton("取消", null)
                        .show()
                    // Returning true consumes the long press so it does not also fire the row's
                    // click.
                    true
                }
            }
            wrap.addView(row)
        }
        if (AccountStore.list(this, kind).isEmpty()) {
            wrap.addView(TextView(this).apply {
                text = "还没有登录任何${kind.label}账号"; textSize = 13f; alpha = 0.6f
                setPadding((12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt())
            })
        }
        // "登录新账号" only opens LoginActivity. The new account is noticed in onResume when the
        // account count no longer matches accountCountAtLoad.
        dialogRef = AlertDialog.Builder(this)
            .setTitle("选择${kind.label}账号")
            .setView(ScrollView(this).apply { addView(wrap) })
            .setPositiveButton("登录新账号") { _, _ ->
                startActivity(Intent(this, LoginActivity::class.java).putExtra("kind", kind.name))
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * On success the list and selection are replaced. On failure the list is emptied and every
     * error is toasted; a load cancelled by a newer one or by onDestroy leaves both alone. The
     * finally block hides the spinner, but showLoading(false) leaves tvEmpty as render or the
     * error branch set it.
     */
    private fun load(fid: String) {
        loadJob?.cancel()
        loadJob = scope.launch {
            showLoading(true)
            try {
                val list = withContext(Dispatchers.IO) { client.ownList(fid) }
                items.clear(); items.addAll(list); selected.clear()
                render()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                items.clear(); render()
                val msg = e.message ?: "未知错误"
                if (kind == PanKind.XUNLEI) {
                    // This replaces the generic empty hint that render just wrote, so a failure is
                    // not shown as an empty folder.
                    tvEmpty.text = "列目录失败：$msg\n（点这里自检）"
                    tvEmpty.visibility = View.VISIBLE
                    // 需要人机验证时引导去登录页取验证码，回来后在 onResume 重列。
                    if (msg.contains("验证码") || msg.contains("人机验证")) {
                        // Set before leaving for LoginActivity so that onResume rebuilds the
                        // client and lists currentFid again.
                        reloadOnResume = true
                        // Takes the fifth "|"-separated field of the stored cookie; the dialog
                        // reports its length, or 0 when that field is missing.
                        val ctoken = Prefs.cookie(this@MyDriveActivity, PanKind.XUNLEI).split("|").getOrNull(4)
                        val capLen = ctoken?.length ?: 0
                        AlertDialog.Builder(this@MyDriveActivity)
                            .setTitle("迅雷要人机验证")
                            .setMessage("本机凭证里的验证码长度：$capLen\n\n" +
                                "点「去取验证码」会打开迅雷网盘页面，由网页自己签一次，取到后当场校验并自动回来刷新列表。")
                            .setPositiveButton("去取验证码") { _, _ ->
                                startActivity(Intent(this@MyDriveActivity, LoginActivity::class.java)
                                    .putExtra("kind", "XUNLEI").putExtra("captcha_only", true))
                            }
                            .setNegativeButton("取消", null)
                            .show()
                    }
                }
                toast(msg)
            } finally {
                showLoading(false)
            }
        }
    }

    private fun enterDir(entry: FileEntry) {
        crumbs.add(entry.fid to entry.name)
        currentFid = entry.fid
        load(currentFid)
    }

    private fun goUp() {
        // With only the root crumb left there is nothing to pop.
        if (crumbs.size <= 1) { toast("已经在${kind.label}根目录了"); return }
        // For example, crumbs [root, A, B] pop B and currentFid becomes A's fid before reloading.
        crumbs.removeAt(crumbs.size - 1)
        currentFid = crumbs.last().first
        load(currentFid)
    }

    /** 刷新面包屑、列表和空白提示。 */
    private fun render() {
        // For example, "Label / A / B" followed by the hint that tapping the path goes back one
        // level.
        tvPath.text = crumbs.joinToString(" / ") { it.second } + "   (点这里返回上一级)"
        adapter.notifyDataSetChanged()
        tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        if (items.isEmpty()) {
            tvEmpty.text = if (kind == PanKind.XUNLEI) {
                // 迅雷空列表时附上客户端记下的上次列目录调试信息。
                val dbg = (client as? XunleiClient)?.lastListDebug.orEmpty()
                if (dbg.isBlank()) "这个文件夹是空的（点这里自检）"
                else "这个文件夹是空的（点这里自检）\n" + dbg
            } else {
                "这个文件夹是空的"
            }
        }
        updateBottom()
    }

    /** 迅雷列目录自检：后台生成报告，弹窗展示并可复制。 */
    private fun runXunleiDiag() {
        // Does nothing unless the current client is a XunleiClient.
        val xl = client as? XunleiClient ?: return
        toast("正在自检…")
        scope.launch {
            // The report is built on IO; the dialog and the clipboard copy run back on Main.
            val report = withContext(Dispatchers.IO) { diagnosisReport(xl) }
            AlertDialog.Builder(this@MyDriveActivity)
                .setTitle("迅雷列目录自检")
                .setMessage(report)
                .setPositiveButton("复制") { _, _ ->
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE)
                        as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("gezi-diag", report))
                    toast("已复制")
                }
                .setNegativeButton("关闭", null)
                .show()
        }
    }

    private fun updateBottom() {
        // Counts only files, not folders, from the current items whose fid is selected.
        val n = items.count { !it.isDir && it.fid in selected }
        findViewById<Button>(R.id.btnDownloadPicked).text =
            if (n == 0) "下载选中" else "下载选中 ($n)"
    }

    private fun showLoading(on: Boolean) {
        pb.visibility = if (on) View.VISIBLE else View.GONE
        // The spinner and the list are always shown opposite to each other.
        rv.visibility = if (on) View.GONE else View.VISIBLE
        if (on) tvEmpty.visibility = View.GONE
    }

    // ---- 文件操作：预览 / 下载 / 复制直链 / 删除 ----

    /** 文件行：点一下出操作菜单。 */
    private fun showFileActions(entry: FileEntry) {
        val actions = mutableListOf<String>()
        val verbs = mutableListOf<String>()  // 和 actions 下标对齐，改 label 不用改分支
        // Preview is offered only when mediaKind recognises the entry. verbs stays index-aligned
        // with actions, so with no preview row the tap index 0 maps to "download".
        if (mediaKind(entry) != "other") { actions.add("预览"); verbs.add("preview") }
        actions.add("下载"); verbs.add("download")
        actions.add("复制直链"); verbs.add("copy")
        actions.add("删除（移入回收站）"); verbs.add("delete")
        AlertDialog.Builder(this)
            .setTitle(entry.name)
            .setItems(actions.toTypedArray()) { _, i ->
                when (verbs[i]) {
                    "preview" -> preview(entry)
                    "download" -> downloadPicked(listOf(entry))
                    "copy" -> copyLink(entry)
                    "delete" -> confirmDelete(listOf(entry))
                }
            }
            .show()
    }

    /** 文件夹行：整夹下载或删除。 */
    private fun showDirActions(entry: FileEntry) {
        AlertDialog.Builder(this)
            .setTitle("${entry.name}（文件夹）")
            .setItems(arrayOf("下载整个文件夹", "删除（移入回收站）")) { _, i ->
                when (i) { 0 -> downloadFolder(entry); 1 -> confirmDelete(listOf(entry)) }
            }
            .show()
    }

    /**
     * Category substrings are checked first, then file extensions, and image is tested before
     * video. For example, "Song.FLAC" with an empty category lowercases to "song.flac" and yields
     * "audio". The result also tells PreviewActivity which viewer to use.
     */
    private fun mediaKind(e: FileEntry): String {
        val n = e.name.lowercase()
        val c = e.category.lowercase()
        return when {
            c.contains("image") || n.matches(Regex(".*\\.(jpg|jpeg|png|gif|webp|bmp|heic)$")) -> "image"
            c.contains("video") || e.isVideo -> "video"
            c.contains("audio") || c.contains("music") ||
                n.matches(Regex(".*\\.(mp3|m4a|aac|flac|wav|ogg|ape)$")) -> "audio"
            else -> "other"
        }
    }

    /** 取直链 → 交给内置播放器 / 看图。 */
    private fun preview(entry: FileEntry) {
        scope.launch {
            showLoading(true)
            try {
                val url = withContext(Dispatchers.IO) {
                    // Asks for a single fid and uses the first URL; null or blank is treated as no
                    // link.
                    client.ownDownloadUrls(listOf(entry.fid)).firstOrNull()
                }
                if (!url.isNullOrBlank()) {
                    // The client's download headers are passed along because the URL alone may not
                    // be fetchable without them.
                    PreviewActivity.start(this@MyDriveActivity, entry.name, url,
                        client.downloadHeaders(), mediaKind(entry))
                } else toast("取不到预览地址")
            } catch (e: Exception) {
                toast(e.message ?: "预览失败")
            } finally { showLoading(false) }
        }
    }

    /** 只取直链复制到剪贴板，不下载。 */
    private fun copyLink(entry: FileEntry) {
        scope.launch {
            showLoading(true)
            try {
                val url = withContext(Dispatchers.IO) {
                    client.ownDownloadUrls(listOf(entry.fid)).firstOrNull()
                }
                if (!url.isNullOrBlank()) {
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE)
                        as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("直链", url))
                    toast("直链已复制（有效期约 4 小时）")
                } else toast("取不到直链")
            } catch (e: Exception) {
                toast(e.message ?: "取直链失败")
            } finally { showLoading(false) }
        }
    }

    /** 移入回收站，可从网盘网页端还原。 */
    private fun confirmDelete(entries: List<FileEntry>) {
        // For example, five entries show the first three names joined by "、" plus " 等 5 项".
        val names = entries.take(3).joinToString("、") { it.name } +
            if (entries.size > 3) " 等 ${entries.size} 项" else ""
        AlertDialog.Builder(this)
            .setMessage("把 $names 移入网盘回收站？\n\n不会彻底删除，网页端和 App 都能还原。")
            .setPositiveButton("删除") { _, _ ->
                scope.launch {
                    showLoading(true)
                    try {
                        withContext(Dispatchers.IO) { client.deleteFiles(entries.map { it.fid }) }
                        // Reloading launches a separate coroutine, so the list is refreshed only
                        // after the delete call returned without throwing.
                        load(currentFid)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        toast(e.message ?: "删除失败")
                    } finally {
                        showLoading(false)
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---- 下载：取到直链后交给下载引擎 ----

    private fun downloadPicked() {
        // Selected fids that are no longer in items are ignored here.
        val picked = items.filter { !it.isDir && it.fid in selected }
        if (picked.isEmpty()) { toast("先勾选文件，或者直接点文件名选「下载」"); return }
        downloadPicked(picked)
    }

    /**
     * URLs are resolved on IO, but tasks are enqueued on Main; any exception, including buildTasks
     * finding no link at all, becomes a toast.
     */
    private fun downloadPicked(files: List<FileEntry>) {
        scope.launch {
            showLoading(true)
            try {
                val tasks = withContext(Dispatchers.IO) { buildTasks(files) }
                tasks.forEach { DownloadService.enqueue(this@MyDriveActivity, it) }
                toast("已加入 ${tasks.size} 个下载任务")
                startActivity(Intent(this@MyDriveActivity, TaskListActivity::class.java))
            } catch (e: Exception) {
                toast(e.message ?: "取直链失败")
            } finally {
                showLoading(false)
            }
        }
    }

    private fun downloadFolder(dir: FileEntry) {
        scope.launch {
            showLoading(true)
            try {
                val files = withContext(Dispatchers.IO) {
                    ArrayList<FileEntry>().also { collectDir(dir.fid, it) }
                }
                // Returning from the launch still runs the finally block, so the spinner is
                // hidden.
                if (files.isEmpty()) { toast("文件夹里没有文件"); return@launch }
                val tasks = withContext(Dispatchers.IO) { buildTasks(files) }
                tasks.forEach { DownloadService.enqueue(this@MyDriveActivity, it) }
                toast("文件夹内 ${tasks.size} 个文件已加入下载")
                startActivity(Intent(this@MyDriveActivity, TaskListActivity::class.java))
            } catch (e: Exception) {
                toast(e.message ?: "下载文件夹失败")
            } finally {
                showLoading(false)
            }
        }
    }

    /** 递归收集文件夹里的文件，最多 MAX_FOLDER_FILES 个。 */
    private fun collectDir(fid: String, out: MutableList<FileEntry>) {
        if (out.size >= MAX_FOLDER_FILES) return
        for (e in client.ownList(fid)) {
            if (out.size >= MAX_FOLDER_FILES) break
            if (e.isDir) collectDir(e.fid, out) else out.add(e)
        }
    }

    /**
     * A single batch call is tried first; if it throws, urls is empty and every file falls back to
     * its own request. The batch result is matched to files by position. For example, with three
     * files and two URLs returned, the third is fetched alone. Files still without a URL are
     * skipped, and the method throws only when none resolved.
     */
    private fun buildTasks(files: List<FileEntry>): List<DownloadTask> {
        val headers = client.downloadHeaders()
        val urls = try {
            client.ownDownloadUrls(files.map { it.fid })
        } catch (e: Exception) {
            emptyList()
        }
        val out = mutableListOf<DownloadTask>()
        files.forEachIndexed { i, e ->
            // 批量接口没给出直链的文件，再单独取一次。
            val url = urls.getOrNull(i).orEmpty().ifBlank {
                runCatching { client.ownDownloadUrls(listOf(e.fid)).firstOrNull() }.getOrNull() ?: ""
            }
            if (url.isBlank()) return@forEachIndexed
            // Each task gets a fresh random id and records the platform kind, the fid and the
            // client's current credential next to the shared download headers.
            out.add(DownloadTask(
                UUID.randomUUID().toString(),
                e.name,
                url,
                headers,
                e.size,
                LinkContext(kind, "", "", e.fid, "", client.credential()),
                kind.label
            ))
        }
        if (out.isEmpty()) throw IllegalStateException("没有取到可用直链，登录可能过期了")
        return out
    }

    /**
     * Also runs right after onCreate. There the counts already match, so the client is merely
     * rebuilt and no second load starts.
     */
    override fun onResume() {
        super.onResume()
        refreshAccountLabel()
        // 从登录页取完验证码回来：用刚存下的凭证重列一次。
        if (reloadOnResume) {
            reloadOnResume = false
            // Rebuilt so the list request uses the credentials LoginActivity just saved.
            if (::client.isInitialized) client = buildClient(kind)
            load(currentFid)
            return
        }
        // 从其他页面切回来时账号列表可能变了（登录了新号，或删了号），已登录且数量对不上就重列。
        if (::client.isInitialized) {
            val fresh = buildClient(kind)
            // A reload needs both a login and a changed account count; otherwise the fresh client
            // quietly replaces the old one.
            val changed = fresh.hasLogin() && AccountStore.list(this, kind).size != accountCountAtLoad
            if (changed) {
                client = fresh
                accountCountAtLoad = AccountStore.list(this, kind).size
                load(currentFid)
            } else {
                client = fresh
            }
        }
    }

    override fun onBackPressed() {
        // Back walks up the breadcrumbs first and leaves the screen only from the root.
        if (crumbs.size > 1) goUp() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Cancelled before super so pending coroutines stop before they can update views of a
        // destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        // The same fid stands for the top level on every platform, and switchKind always starts
        // there.
        private const val ROOT = "0"

        /** 一个文件夹最多展开这么多文件去下。 */
        private const val MAX_FOLDER_FILES = 300

        fun start(ctx: Context) =
            ctx.startActivity(Intent(ctx, MyDriveActivity::class.java))
    }
}
