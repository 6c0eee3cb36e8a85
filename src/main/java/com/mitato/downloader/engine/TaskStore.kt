/*
 * Holds every download task in the process in one insertion-ordered map keyed by id. After each
 * change it runs all registered listeners and then schedules a background save through
 * TaskHistory. attach must be called first to supply a context; without it, changes are still
 * announced but never saved.
 */
package com.mitato.downloader.engine

import android.content.Context
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * 全局任务单源，进程内单例。
 * 变更时通知所有观察者并持久化。
 */
object TaskStore {
    /**
     * synchronizedMap guards single calls, while the iteration in all and clearFinished takes the
     * map's own lock explicitly.
     */
    private val map = Collections.synchronizedMap(linkedMapOf<String, DownloadTask>())
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    // 持久化：单线程后台写文件；已有待写任务时跳过本次。
    @Volatile private var savePending = false
    private val saver = Executors.newSingleThreadExecutor { r -> Thread(r, "gezi-task-history").apply { isDaemon = true } }
    private var appCtx: Context? = null
    fun attach(ctx: Context) { appCtx = ctx.applicationContext }
    /** 还原上次保存的队列（运行中→PAUSED），已存在的 id 不覆盖。 */
    fun restore(ctx: Context) {
        val restored = TaskHistory.restore(ctx)
        synchronized(map) {
            restored.forEach { if (!map.containsKey(it.id)) map[it.id] = it }
        }
        notifyChanged()
    }
    private fun persist() {
        val ctx = appCtx ?: return
        // Only one save is queued at a time, and it reads all() when it runs, so changes made
        // before it starts are still included. It clears the flag before reading, so a change
        // made while it writes queues the next save.
        if (savePending) return
        savePending = true
        saver.execute { savePending = false; TaskHistory.save(ctx, all()) }
    }

    fun add(t: DownloadTask) { map[t.id] = t; notifyChanged() }
    fun get(id: String): DownloadTask? = map[id]
    fun all(): List<DownloadTask> = synchronized(map) { map.values.toList() }
    fun active(): List<DownloadTask> = all().filter { it.status == TaskStatus.RUNNING || it.status == TaskStatus.QUEUED || it.status == TaskStatus.PAUSED }
    fun remove(id: String) { map.remove(id); notifyChanged() }
    /**
     * Only DONE and CANCELED tasks are cleared; FAILED tasks stay in the list.
     */
    fun clearFinished() { synchronized(map) { map.entries.removeAll { it.value.status == TaskStatus.DONE || it.value.status == TaskStatus.CANCELED } }; notifyChanged() }

    /** 通知所有观察者刷新，并触发持久化。 */
    fun notifyChanged() { listeners.forEach { try { it() } catch (_: Throwable) {} }; persist() }

    fun observe(l: () -> Unit) { listeners.add(l) }
    fun unobserve(l: () -> Unit) { listeners.remove(l) }
}
