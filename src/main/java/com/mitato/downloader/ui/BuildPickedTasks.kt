package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.engine.DownloadTask

/** 已选条目 → 下载任务（IO 线程）。 */
internal fun MyDriveActivity.buildPickedTasks(files: List<FileEntry>): List<DownloadTask> =
    buildTasks(files) // 生成任务列表
