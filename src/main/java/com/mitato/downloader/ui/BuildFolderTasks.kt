package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.engine.DownloadTask

/** 文件夹文件 → 下载任务（IO 线程）。 */
internal fun MyDriveActivity.buildFolderTasks(files: ArrayList<FileEntry>): List<DownloadTask> =
    buildTasks(files) // 生成任务列表
