package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry

/** 取预览直链（IO 线程）。 */
internal fun MyDriveActivity.fetchPreviewUrl(entry: FileEntry): String? =
    client.ownDownloadUrls(listOf(entry.fid)).firstOrNull() // 取直链
