/*
 * Reloads page 1 of activity.currentFid with the stored stoken, returning the entries and whether
 * more pages follow.
 */
package com.mitato.downloader.ui

class FileListActivityOnBackPressedFirst(private val activity: com.mitato.downloader.ui.FileListActivity) {
  operator fun invoke(): kotlin.Pair<kotlin.collections.List<com.mitato.downloader.core.FileEntry>, kotlin.Boolean> {
    var api: com.mitato.downloader.net.PanApi = activity.client
    return api.sharePage(activity.pwdId, activity.stoken, activity.currentFid, 1)
  }
}
