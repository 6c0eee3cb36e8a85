/*
 * Turns the chosen entries into download tasks by delegating to the activity's buildTasks and
 * returns that list.
 */
package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.engine.DownloadTask

class FileListActivityStartDownloadTasks(private val activity: FileListActivity,
    private val chosen: List<FileEntry>) {
  operator fun invoke(): List<DownloadTask> = activity.buildTasks(chosen)
}
