/*
 * One download: what to fetch (name, url, headers, known size) and where the link came from
 * (link, used to fetch fresh links; null for a plain URL). The vars are the live state that
 * DownloadService, MultiPartDownloader and the task list share across threads, hence volatile.
 * url changes when links are refreshed; segDone is the per-block done array of a block download.
 */
package com.mitato.downloader.engine

import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.core.LinkContext
import java.io.File

class DownloadTask(
    val id: String,
    val name: String,
    url: String,
    val headers: Map<String, String>,
    val totalSize: Long,
    val link: LinkContext?,
    val kindLabel: String,
) {
    @Volatile var url: String = url
    @Volatile var status: TaskStatus = TaskStatus.QUEUED
    @Volatile var downloaded: Long = 0L
    /** 字节/秒 */
    @Volatile var speed: Long = 0L
    @Volatile var error: String? = null
    @Volatile var file: File? = null
    @Volatile var segDone: LongArray? = null
    @Volatile var linkCount: Int = 1
    @Volatile var deathFloor: Long = 0L
    @Volatile var conns: Int = 0
    /** 首个分块响应的协议名（http/1.1、h2） */
    @Volatile var proto: String = ""
    /** 收到 412 后不再带 Cookie */
    @Volatile var stripCookie: Boolean = false

    /** 百分比 0..100；大小未知时为 0。 */
    val progress: Int
        get() = if (totalSize > 0) (downloaded * 100 / totalSize).toInt().coerceIn(0, 100) else 0

    /** 例如 "1.50MB / 3.00MB"。 */
    val readableProgress: String
        get() = "${FileEntry.humanSize(downloaded)} / ${FileEntry.humanSize(totalSize)}"
}
