/*
 * Runs downloads as a foreground service that is driven by intents built in the companion object.
 * enqueue serializes a task to JSON, and onStartCommand parses it into TaskStore; pause, resume
 * and cancel only change a stored task's status. A scheduling coroutine starts runTask for QUEUED
 * tasks while RUNNING ones stay under the limit, and a ticker coroutine turns byte deltas into
 * per-second speed. The task objects in TaskStore are the shared state, and UI and notification
 * refreshes are always posted to the main thread.
 */
package com.mitato.downloader.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.core.LinkContext
import com.mitato.downloader.core.PanKind
import com.mitato.downloader.data.Prefs
import com.mitato.downloader.ui.TaskListActivity
import com.mitato.patch.XCleanup
import com.mitato.patch.XExport
import com.mitato.patch.XNotify
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 下载引擎的前台服务：
 * - [TaskStore] 持有所有任务；
 * - 调度循环按 [MAX_CONCURRENT_TASKS] 控制并发，空闲槽位自动填入 QUEUED 任务；
 * - 前台通知实时显示活动任务的进度和速度。
 */
class DownloadService : Service() {

    /**
     * SupervisorJob stops a failing child (a task or the ticker) from cancelling its siblings, and
     * the IO dispatcher suits blocking network and file work; onDestroy cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * notifyUi is called from IO coroutines, so this handler moves TaskStore notifications and
     * notification updates onto the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * These handles let startLoop skip launching a second copy while one is still active.
     */
    private var loopJob: Job? = null
    private var tickerJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = buildNotification()
        // startForeground runs before anything else on every command because enqueue and control
        // start the service with startForegroundService.
        startForeground(NOTIF_ID, n)
        when (intent?.action) {
            ACTION_ENQUEUE -> {
                val json = intent.getStringExtra(EXTRA_TASK) ?: ""
                val parsed = taskFromJson(json)
                // Malformed JSON gives null and is dropped. A duplicate id keeps the existing
                // entry and its progress.
                if (parsed != null && TaskStore.get(parsed.id) == null) TaskStore.add(parsed)
            }
            // Only the status changes here, and runTask's keep-going lambda turns false as a
            // result. A missing id becomes "", and an unknown id does nothing.
            ACTION_PAUSE  -> TaskStore.get(intent.getStringExtra(EXTRA_ID) ?: "")?.let {
                it.status = TaskStatus.PAUSED; it.speed = 0L }
            ACTION_RESUME -> TaskStore.get(intent.getStringExtra(EXTRA_ID) ?: "")?.let {
                // Only PAUSED or FAILED tasks go back to QUEUED, with the old error cleared;
                // RUNNING, DONE and CANCELED tasks are left unchanged.
                if (it.status == TaskStatus.PAUSED || it.status == TaskStatus.FAILED) {
                    it.status = TaskStatus.QUEUED
                    it.error = null
                }
            }
            ACTION_CANCEL -> TaskStore.get(intent.getStringExtra(EXTRA_ID) ?: "")?.let {
                it.status = TaskStatus.CANCELED
                it.speed = 0L
            }
        }
        notifyUi()
        // This runs after every command, so a resumed or new task is scheduled even after the loop
        // has exited.
        startLoop()
        return START_NOT_STICKY
    }

    private fun startLoop() {
        // A second scheduler could launch the same QUEUED task twice.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            while (isActive) {
                val running = TaskStore.all().count { it.status == TaskStatus.RUNNING }
                if (running < MAX_CONCURRENT_TASKS) {
                    val q = TaskStore.all().firstOrNull { it.status == TaskStatus.QUEUED }
                    if (q != null) {
                        // runTask is a child launch, so the loop keeps polling. The 200 ms pause
                        // gives runTask time to mark the task RUNNING before the next pass sees it
                        // as QUEUED again.
                        launch { runTask(q) }
                        delay(200)
                    } else {
                        // 没有更多可调度的任务——还有活动任务时循环等待；全部空闲则退出
                        val anyActive = TaskStore.all().any { it.status == TaskStatus.QUEUED || it.status == TaskStatus.RUNNING }
                        // The loop exits once every task is DONE, PAUSED, FAILED or CANCELED.
                        if (!anyActive) break
                        delay(500)
                    }
                } else {
                    delay(500)
                }
            }
            // 等所有任务进入终态后再收尾
            withContext(Dispatchers.Main) {
                // stopSelf leads to onDestroy, which cancels the scope and the ticker with it.
                stopForeground(true)
                stopSelf()
            }
        }

        // 速度更新协程：每秒刷新一次 speed 展示
        if (tickerJob?.isActive != true) {
            tickerJob = scope.launch {
                // Speed is the difference in downloaded bytes between two one-second ticks. For
                // example, 5,000,000 followed by 6,200,000 gives 1,200,000. A task's first tick
                // only records its baseline.
                val last = HashMap<String, Pair<Long, Long>>() // id -> (downloaded, timestamp)
                while (isActive) {
                    delay(1000)
                    TaskStore.all().filter { it.status == TaskStatus.RUNNING }.forEach { t ->
                        val prev = last[t.id]
                        // coerceAtLeast(0) keeps the speed from going negative if downloaded drops
                        // between ticks.
                        if (prev != null) t.speed = (t.downloaded - prev.first).coerceAtLeast(0)
                        last[t.id] = t.downloaded to System.currentTimeMillis()
                    }
                    notifyUi()
                }
            }
        }
    }

    private suspend fun runTask(task: DownloadTask) {
        task.status = TaskStatus.RUNNING
        notifyUi()
        // A new downloader is created for each task, using the thread count read from Prefs when
        // the task starts.
        val dl = MultiPartDownloader(this, Prefs.threads(this))
        try {
            // The lambda returns true only while the status is RUNNING, so a pause or cancel
            // command makes it false.
            dl.download(task, { task.status == TaskStatus.RUNNING }, { notifyUi() })
            task.speed = 0L
            // done
            XExport.autoSaveBlocking(this, task)
            task.status = TaskStatus.DONE
            // When the task has a file, the file's length replaces the byte counter.
            task.downloaded = task.file?.length() ?: task.downloaded
        } catch (ce: CancellationException) {
            task.speed = 0L
            // 区分外部暂停/取消与协程被外层取消
            if (task.status == TaskStatus.RUNNING) {
                task.status = TaskStatus.PAUSED  // 协程被取消视为暂停，方便继续
            }
        } catch (e: Exception) {
            task.speed = 0L
            // Any other exception marks the task FAILED, using the message or a fallback text;
            // ACTION_RESUME can queue it again.
            task.status = TaskStatus.FAILED
            task.error = e.message ?: "下载失败"
        }
        // 完成或取消后清理云端转存副本
        if (task.status == TaskStatus.DONE || task.status == TaskStatus.CANCELED) {
            cleanupXunleiCopy(task)
        }
        notifyUi()
    }

    /** 本地下载终结后，交给 [XCleanup] 清理云端转存副本。 */
    private fun cleanupXunleiCopy(task: DownloadTask) {
        XCleanup.cleanup(this, task)
    }

    private fun notifyUi() {
        main.post {
            TaskStore.notifyChanged()
            updateNotification()
        }
    }

    // —— 前台通知 ——

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once; later calls find it and skip creation.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, "下载任务", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
    }

    private fun buildNotification(): Notification {
        val active = TaskStore.all().filter { it.status == TaskStatus.RUNNING }
        val focus = active.firstOrNull()
        // These totals cover every stored task, not just the running ones, and a task of unknown
        // size (≤ 0) adds nothing to either. For example, 30 MB done of 120 MB gives 25 %, and with
        // no known sizes the bar is indeterminate.
        val totalDone = TaskStore.all().sumOf { if (it.totalSize > 0) it.downloaded else 0L }
        val totalSize = TaskStore.all().sumOf { if (it.totalSize > 0) it.totalSize else 0L }
        val pending = Intent(this, TaskListActivity::class.java)
        val pi = PendingIntent.getActivity(this, 0, pending,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(if (focus != null) "正在下载 ${focus.name}" else "鸽子下载")
            .setContentText(
                if (active.isEmpty()) "准备中…"
                else "${FileEntry.humanSize(focus!!.downloaded)} / ${FileEntry.humanSize(focus.totalSize)}  ·  ${FileEntry.humanSize(focus.speed)}/s"
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
        // The text below reads focus, which is the first RUNNING task and is non-null whenever
        // active is non-empty.
        if (totalSize > 0) b.setProgress(100, (totalDone * 100 / totalSize).toInt(), false)
        else b.setProgress(0, 0, true)
        return b.build()
    }

    private fun updateNotification() {
        // When XNotify.hasActiveTasks() is false, the service leaves the foreground and stops
        // instead of refreshing, and any exception from notify is swallowed.
        if (XNotify.hasActiveTasks()) {
            try {
                getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification())
            } catch (_: Exception) {
            }
        } else {
            stopForeground(true)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Tasks still RUNNING when their coroutine is cancelled become PAUSED through the catch in
        // runTask.
        scope.cancel()
        super.onDestroy()
    }

    // —— 调度命令 ——

    companion object {
        /** 同时进行的下载任务数上限。 */
        private const val MAX_CONCURRENT_TASKS = 1

        const val CHANNEL_ID = "gezi_download"
        const val NOTIF_ID = 1001

        const val ACTION_ENQUEUE = "com.mitato.action.ENQUEUE"
        const val ACTION_PAUSE   = "com.mitato.action.PAUSE"
        const val ACTION_RESUME  = "com.mitato.action.RESUME"
        const val ACTION_CANCEL  = "com.mitato.action.CANCEL"

        const val EXTRA_TASK = "task"
        const val EXTRA_ID = "id"

        fun enqueue(ctx: Context, task: DownloadTask) {
            val i = Intent(ctx, DownloadService::class.java).setAction(ACTION_ENQUEUE)
                .putExtra(EXTRA_TASK, taskToJson(task).toString())
            // This call pairs with the startForeground call in onStartCommand; taskFromJson
            // reverses the JSON extra.
            ctx.startForegroundService(i)
        }

        fun control(ctx: Context, action: String, id: String) {
            // An action other than pause, resume or cancel only refreshes the UI and starts the
            // loop.
            val i = Intent(ctx, DownloadService::class.java).setAction(action).putExtra(EXTRA_ID, id)
            ctx.startForegroundService(i)
        }

        // —— 序列化 ——

        private fun taskToJson(t: DownloadTask): JsonObject = JsonObject().apply {
            // These keys must match the ones read in taskFromJson. Status, downloaded and error
            // are not serialized.
            addProperty("id", t.id)
            addProperty("name", t.name)
            addProperty("url", t.url)
            addProperty("total", t.totalSize)
            addProperty("kind", t.kindLabel)
            val h = JsonObject()
            t.headers.forEach { (k, v) -> h.addProperty(k, v) }
            add("headers", h)
            // When link is null the key is left out, and taskFromJson then reads null.
            t.link?.let { ln ->
                add("link", JsonObject().apply {
                    addProperty("kind", ln.kind.name)
                    addProperty("pwdId", ln.pwdId)
                    addProperty("stoken", ln.stoken)
                    addProperty("fid", ln.fid)
                    addProperty("fidToken", ln.fidToken)
                    addProperty("cookie", ln.cookie)
                })
            }
        }

        /**
         * Any missing key or unknown PanKind name throws and becomes null, which onStartCommand
         * ignores; for example, a link kind of "FOO" makes valueOf throw. The headers object is
         * optional.
         */
        private fun taskFromJson(raw: String): DownloadTask? = try {
            val o = JsonParser.parseString(raw).asJsonObject
            val headers = LinkedHashMap<String, String>()
            o.getAsJsonObject("headers")?.entrySet()?.forEach { (k, v) -> headers[k] = v.asString }
            val link = o.getAsJsonObject("link")?.let { l ->
                LinkContext(
                    kind = PanKind.valueOf(l.get("kind").asString),
                    pwdId = l.get("pwdId").asString,
                    stoken = l.get("stoken").asString,
                    fid = l.get("fid").asString,
                    fidToken = l.get("fidToken").asString,
                    cookie = l.get("cookie").asString,
                )
            }
            DownloadTask(
                id = o.get("id").asString,
                name = o.get("name").asString,
                url = o.get("url").asString,
                headers = headers,
                totalSize = o.get("total").asLong,
                link = link,
                kindLabel = o.get("kind").asString,
            )
        } catch (_: Exception) { null }
    }
}
