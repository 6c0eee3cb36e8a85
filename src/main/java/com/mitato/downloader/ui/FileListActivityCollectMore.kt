/*
 * Loads the pages that follow the first for the activity's currentFid and appends each non-empty
 * batch to the shown list until the server reports no more.
 */
package com.mitato.downloader.ui

class FileListActivityCollectMore(private val activity: com.mitato.downloader.ui.FileListActivity,
    private val fromPage: kotlin.Int) {
  suspend operator fun invoke(): kotlin.Unit {
    // Requests page numbers fromPage+1 through 40. With fromPage 1, that is pages 2 to 40.
    for (p: kotlin.Int in fromPage..39) {
      var api: com.mitato.downloader.net.PanApi = activity.client
      var page: kotlin.Pair<kotlin.collections.List<com.mitato.downloader.core.FileEntry>, kotlin.Boolean> =
          api.sharePage(activity.pwdId, activity.stoken, activity.currentFid, p + 1)
      var batch: kotlin.collections.List<com.mitato.downloader.core.FileEntry> = page.first
      var hasMore: kotlin.Boolean = page.second
      if (!batch.isEmpty()) {
        // The items list and the adapter are changed only on the main thread.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
          activity.items.addAll(batch)
          activity.adapter.notifyDataSetChanged()
        }
      }
      // An empty batch also ends the loop, even if hasMore is true.
      if (!hasMore || batch.isEmpty()) {
        break
      }
    }
  }
}
