package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry

/** 取某文件的直链（IO 线程）。 */
internal fun MyDriveActivity.fetchOwnDownloadUrl(entry: FileEntry): String? =
    client.ownDownloadUrls(listOf(entry.fid)).firstOrNull() // 取该文件直链
