/*
 * Turns the download task list into a JSON array in the app's files directory and rebuilds
 * DownloadTask objects from it. save writes one object per task, with its headers as a nested
 * object and, when present, its link details as another nested object. restore reads the file back
 * and returns an empty list when the file is missing or is not a JSON array. Tasks that were
 * running or queued come back paused, so nothing starts downloading by itself after a restart.
 */
package com.mitato.downloader.engine

import android.content.Context
import com.mitato.downloader.core.LinkContext
import com.mitato.downloader.core.PanKind
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * 任务队列持久化：把任务队列持久化为 JSON（filesDir/tasks.json），
 * 重启后 [restore] 还原（运行中的任务一律恢复为 PAUSED，不自动开跑）。
 */
object TaskHistory {
    private const val FILE_NAME = "tasks.json"
    private fun file(ctx: Context) = File(ctx.filesDir, FILE_NAME)

    /**
     * Any exception while building or writing the JSON is swallowed, so callers never see a
     * failure.
     */
    fun save(ctx: Context, tasks: List<DownloadTask>) {
        try {
            val arr = JsonArray()
            for (t in tasks) {
                val o = JsonObject()
                o.addProperty("id", t.id)
                o.addProperty("name", t.name)
                o.addProperty("url", t.url)
                o.addProperty("total", t.totalSize)
                o.addProperty("kind", t.kindLabel)
                o.addProperty("downloaded", t.downloaded)
                o.addProperty("status", t.status.name)
                // A null error or null file is stored as an empty string, and restore turns blank
                // strings back into null.
                o.addProperty("error", t.error ?: "")
                o.addProperty("file", t.file?.absolutePath ?: "")
                val h = JsonObject(); for ((k, v) in t.headers) h.addProperty(k, v); o.add("headers", h)
                // The link object is written only when the task has a LinkContext, with the kind
                // stored as its enum name.
                t.link?.let { lc ->
                    val lo = JsonObject()
                    lo.addProperty("kind", lc.kind.name); lo.addProperty("pwdId", lc.pwdId)
                    lo.addProperty("stoken", lc.stoken); lo.addProperty("fid", lc.fid)
                    lo.addProperty("fidToken", lc.fidToken); lo.addProperty("cookie", lc.cookie)
                    o.add("link", lo)
                }
                arr.add(o)
            }
            // writeText replaces the whole file on every call.
            file(ctx).writeText(arr.toString())
        } catch (_: Exception) {}
    }

    fun restore(ctx: Context): List<DownloadTask> {
        val f = file(ctx)
        if (!f.exists()) return emptyList()
        val arr = try { JsonParser.parseString(f.readText()).asJsonArray } catch (_: Exception) { return emptyList() }
        val out = mutableListOf<DownloadTask>()
        for (el in arr) {
            val o = el.asJsonObject
            val headers = mutableMapOf<String, String>()
            o.getAsJsonObject("headers")?.entrySet()?.forEach { headers[it.key] = it.value.asString }
            val linkObj = o.getAsJsonObject("link")
            // runCatching lets a broken link entry, such as an unknown kind name, become a null
            // link while the task itself is still restored.
            val link = linkObj?.runCatching {
                LinkContext(
                    kind = PanKind.valueOf(get("kind").asString), pwdId = get("pwdId").asString,
                    stoken = get("stoken").asString, fid = get("fid").asString,
                    fidToken = get("fidToken").asString, cookie = get("cookie").asString
                )
            }?.getOrNull()
            val t = DownloadTask(
                id = o.get("id").asString,
                name = o.get("name").asString,
                url = o.get("url").asString,
                headers = headers,
                totalSize = o.get("total").asLong,
                link = link,
                kindLabel = if (o.has("kind")) o.get("kind").asString else ""
            )
            t.downloaded = o.get("downloaded")?.asLong ?: 0L
            t.error = o.get("error")?.asString?.takeIf { it.isNotBlank() }
            val path = o.get("file")?.asString ?: ""
            // A stored path is kept only if that file still exists; otherwise file stays null.
            if (path.isNotBlank()) t.file = File(path).takeIf { it.exists() }
            val st = o.get("status")?.asString ?: ""
            // 还原策略：DONE/FAILED/CANCELED 照原状态还原，其余（含原 RUNNING/QUEUED）一律恢复为 PAUSED。
            t.status = when (st) {
                "DONE" -> TaskStatus.DONE
                "FAILED" -> TaskStatus.FAILED
                "CANCELED" -> TaskStatus.CANCELED
                else -> TaskStatus.PAUSED
            }
            out.add(t)
        }
        return out
    }
}
