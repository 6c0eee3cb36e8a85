/*
 * Widens a large download's link pool so block workers can draw on several links; smaller files
 * leave pool and task untouched.
 */
package com.mitato.downloader.engine

// Files of 32 MiB or more fetch up to 3 links; if more than one comes back,
// they replace the pool and the task's first link and link count.
internal fun MultiPartDownloader.expandLinks(total: Long, task: DownloadTask, pool: MultiPartDownloader.LinkPool) {
    if (total >= 32L shl 20) {
        val more = fetchLinks(task, 3)
        // A single returned link is ignored, keeping the current pool.
        if (more.size > 1) { pool.replace(more); task.url = more.first(); task.linkCount = more.size }
    }
}
