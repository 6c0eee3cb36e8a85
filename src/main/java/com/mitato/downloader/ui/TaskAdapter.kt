/*
 * Shows the shared task list in a RecyclerView, turning each DownloadTask's status into a progress
 * line and two button labels. The rows read TaskStore on every access, and clicks pass the row's
 * task to the callbacks the caller supplied.
 */
package com.mitato.downloader.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mitato.downloader.R
import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.data.Prefs
import com.mitato.downloader.engine.DownloadTask
import com.mitato.downloader.engine.TaskStatus
import com.mitato.downloader.engine.TaskStore

class TaskAdapter(
    private val onPrimary: (DownloadTask) -> Unit,      // 暂停 / 继续 / 保存到下载
    private val onSecondary: (DownloadTask) -> Unit,    // 取消 / 打开
    private val onPlay: (DownloadTask) -> Unit = {},    // 点击标题
) : RecyclerView.Adapter<TaskAdapter.VH>() {

    // This is a getter, not a stored list. Each access calls TaskStore.all() again, so notifying
    // the adapter is enough to show the current state.
    private val data: List<DownloadTask> get() = TaskStore.all()

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.tvName)
        val pb: ProgressBar = v.findViewById(R.id.pb)
        val status: TextView = v.findViewById(R.id.tvStatus)
        val primary: Button = v.findViewById(R.id.btnPrimary)
        val secondary: Button = v.findViewById(R.id.btnSecondary)
    }

    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH =
        VH(LayoutInflater.from(p.context).inflate(R.layout.item_task, p, false))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val t = data[i]
        h.name.text = t.name
        h.pb.progress = t.progress
        h.status.text = when (t.status) {
            TaskStatus.RUNNING -> buildString {
                append("${t.progress}%  ·  ${t.readableProgress}  ·  ${FileEntry.humanSize(t.speed)}/s")
                // A task that reports zero connections shows the configured thread count instead.
                // For example, 0 with a saved 32 prints "32连接".
                val conns = if (t.conns > 0) t.conns else Prefs.threads(h.name.context)
                append("  ·  ${conns}连接")
                if (t.linkCount > 1) append(" · ${t.linkCount}链")
                // Any protocol string containing "2" is labelled h2, and any other non-empty
                // string h1. An empty string adds nothing.
                if (t.proto.isNotEmpty()) append(" · ${if (t.proto.contains("2")) "h2" else "h1"}")
            }
            TaskStatus.PAUSED -> "已暂停 · ${t.progress}%  ·  ${t.readableProgress}"
            TaskStatus.QUEUED -> "排队中 · ${t.progress}%"
            TaskStatus.DONE -> "已完成 · ${FileEntry.humanSize(t.downloaded)}"
            TaskStatus.FAILED -> "失败：${t.error ?: ""}"
            else -> t.status.label
        }
        // Queued tasks and any other status fall back to the pause label. onPrimary decides what
        // the click does.
        h.primary.text = when (t.status) {
            TaskStatus.RUNNING -> "暂停"
            TaskStatus.PAUSED, TaskStatus.FAILED -> "继续"
            TaskStatus.DONE -> "保存到下载"
            else -> "暂停"
        }
        h.secondary.text = when (t.status) {
            TaskStatus.DONE -> "打开"
            else -> "取消"
        }
        // The listeners are reset on every bind because view holders are reused. Each one captures
        // the task of this position.
        h.primary.setOnClickListener { onPrimary(t) }
        h.secondary.setOnClickListener { onSecondary(t) }
        h.name.setOnClickListener { onPlay(t) }   // 点任务标题
    }
}
