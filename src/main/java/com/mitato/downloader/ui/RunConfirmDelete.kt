/*
 * Deletes the entries on the IO dispatcher, reports the result by toast, and hides the loading
 * indicator however the call ends.
 */
package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MyDriveActivity.runConfirmDelete(entries: List<FileEntry>) {
    showLoading(true)
    try {
        val ok = withContext(Dispatchers.IO) { deleteFilesOnIo(entries) }
        toast(if (ok) "已移入回收站" else "删除失败，请稍后再试")
        // Reloads the current folder whether or not the delete succeeded.
        load(currentFid)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        toast(e.message ?: "删除失败")
    } finally {
        showLoading(false)
    }
}
