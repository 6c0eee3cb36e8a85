/*
 * Lists download tasks and turns each row's buttons into pause, resume, cancel, export, open or
 * preview actions. The adapter's three callbacks lead to onPrimary, onSecondary and play, and each
 * of these branches on the task's status. TaskStore holds the shared task list. The activity
 * registers listener in onCreate and removes it in onDestroy.
 */
package com.mitato.downloader.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mitato.downloader.R
import com.mitato.downloader.engine.DownloadService
import com.mitato.downloader.engine.DownloadTask
import com.mitato.downloader.engine.Exporter
import com.mitato.downloader.engine.TaskStatus
import com.mitato.downloader.engine.TaskStore
import com.mitato.patch.XExport
import kotlinx.coroutines.launch

class TaskListActivity : AppCompatActivity() {
    private lateinit var adapter: TaskAdapter
    private lateinit var tvEmpty: TextView

    /**
     * TaskStore may call this from another thread, so the refresh runs on the UI thread. It
     * redraws every row and updates the empty label in one pass.
     */
    private val listener: () -> Unit = {
        runOnUiThread {
            adapter.notifyDataSetChanged()
            tvEmpty.visibility = if (TaskStore.all().isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tasks)
        XExport.autoSaveFinished(this)
        supportActionBar?.title = "下载任务"

        val rv = findViewById<RecyclerView>(R.id.rvTasks)
        tvEmpty = findViewById(R.id.tvEmpty)
        // The adapter must be assigned before observe below, because listener reads this lateinit
        // field.
        adapter = TaskAdapter(
            { onPrimary(it) },
            { onSecondary(it) },
            { play(it) }
        )
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        findViewById<Button>(R.id.btnClear).setOnClickListener {
            TaskStore.clearFinished()
            // This redraws only the list. The empty label changes when listener runs.
            adapter.notifyDataSetChanged()
        }
        TaskStore.observe(listener)
    }

    override fun onResume() {
        super.onResume()
        // Redraws on return so that progress made while the screen was hidden appears.
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        // Unregistering before super means TaskStore keeps no reference to this activity after it
        // is destroyed.
        TaskStore.unobserve(listener)
        super.onDestroy()
    }

    /**
     * RUNNING pauses, PAUSED or FAILED resumes, and DONE exports. Any other status is ignored.
     */
    private fun onPrimary(t: DownloadTask) {
        when (t.status) {
            TaskStatus.RUNNING -> DownloadService.control(this, DownloadService.ACTION_PAUSE, t.id)
            TaskStatus.PAUSED, TaskStatus.FAILED -> DownloadService.control(this, DownloadService.ACTION_RESUME, t.id)
            TaskStatus.DONE -> export(t)
            else -> {}
        }
    }

    /**
     * DONE opens the file. Every other status cancels the task through the service.
     */
    private fun onSecondary(t: DownloadTask) {
        when (t.status) {
            TaskStatus.DONE -> open(t)
            else -> DownloadService.control(this, DownloadService.ACTION_CANCEL, t.id)
        }
    }

    /** 把下好的文件保存到系统下载目录 */
    private fun export(t: DownloadTask) {
        val f = t.file
        if (f == null || !f.exists()) { toast("文件还没下载完"); return }
        toast("正在保存到下载目录…")
        // The toast with the result is shown only if the activity is still alive when export
        // returns.
        lifecycleScope.launch {
            val uri = Exporter.export(this@TaskListActivity, f)
            toast(if (uri != null) "已保存到 $uri" else "保存失败，请检查存储空间")
        }
    }

    private fun open(t: DownloadTask) {
        val f = t.file
        if (f == null || !f.exists()) { toast("文件不存在"); return }
        try {
            val uri = FileProvider.getUriForFile(this, "com.garnevik.app.fileprovider", f)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, Exporter.mimeOf(f.name))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } catch (e: Exception) {
            toast("手机上装一个能打开这个格式的播放器再试")
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /** 文件名 → preview 需要的类型；非音视频返回 null */
    private fun mediaType(name: String): String? =
        when (name.substringAfterLast('.', "").lowercase()) {
            "mp4", "mkv", "webm", "mov", "avi", "flv", "m4v", "3gp", "ts", "mpg", "mpeg", "wmv" -> "video"
            "mp3", "m4a", "aac", "wav", "flac", "ogg", "wma", "opus" -> "audio"
            else -> null
        }

    /** 边下边播：未下完时用直链预览，下完后用本地文件 */
    private fun play(t: DownloadTask) {
        val mediaType = mediaType(t.name)
        if (mediaType == null) { toast("这个文件不是音视频，下载完再打开吧"); return }
        // A finished task passes its local path and an empty URL. An unfinished one passes the URL
        // and an empty path, so exactly one source is non-empty. Finished implies file is
        // non-null.
        val finished = t.status == TaskStatus.DONE && t.file?.exists() == true
        if (!finished && t.url.isBlank()) { toast("直链还没拿到，稍后再试"); return }
        PreviewActivity.start(
            this, t.name,
            if (finished) "" else t.url,
            t.headers,
            mediaType,
            if (finished) t.file!!.absolutePath else ""
        )
    }
}
