package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry

/** 拉取列表（IO 线程）。 */
internal fun MyDriveActivity.fetchList(fid: String): List<FileEntry> =
    client.ownList(fid) // 拉个人空间列表
