/*
 * Deletes the stored copy by id through a XunleiClient built with the link's cookie, and
 * runCatching swallows any failure.
 */
package com.mitato.downloader.engine

import com.mitato.downloader.core.LinkContext
import com.mitato.downloader.net.XunleiClient

/**
 * 删除转存到迅雷云盘的副本：用分区链接里的 cookie 新建 [XunleiClient]，
 * 按 [storedId] 调 deleteFiles。删除失败静默忽略。
 */
internal class DeleteXunleiCopy(
    private val service: DownloadService,
    private val link: LinkContext,
    private val storedId: String,
) {
    fun run() {
        runCatching {
            XunleiClient(service, link.cookie).deleteFiles(listOf(storedId))
        }
    }
}
