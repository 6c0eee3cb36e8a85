/*
 * Fetches page 1 of the folder in activity.currentFid with the stored stoken, so both must already
 * be set.
 */
package com.mitato.downloader.ui

class FileListActivityEnterDirFirst(private val activity: com.mitato.downloader.ui.FileListActivity) {
  operator fun invoke(): kotlin.Pair<kotlin.collections.List<com.mitato.downloader.core.FileEntry>, kotlin.Boolean> {
    var api: com.mitato.downloader.net.PanApi = activity.client
    return api.sharePage(activity.pwdId, activity.stoken, activity.currentFid, 1)
  }
}
