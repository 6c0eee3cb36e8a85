/*
 * Turns the chosen entries into download tasks by delegating to the activity's buildTasks and
 * returns that list.
 */
package com.mitato.downloader.ui

class FileListActivityStartDownloadTasks(private val activity: com.mitato.downloader.ui.FileListActivity,
    private val chosen: kotlin.collections.List<com.mitato.downloader.core.FileEntry>) {
  operator fun invoke(): kotlin.collections.List<com.mitato.downloader.engine.DownloadTask> = activity.buildTasks(chosen)
}
