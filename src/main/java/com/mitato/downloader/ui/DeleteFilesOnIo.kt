package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry

/** 移入回收站（IO 线程）。 */
internal fun MyDriveActivity.deleteFilesOnIo(entries: List<FileEntry>): Boolean =
    client.deleteFiles(entries.map { it.fid }) // 返回是否成功
