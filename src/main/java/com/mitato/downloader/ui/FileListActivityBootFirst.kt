/*
 * Starts browsing a share: gets a share token, stores it on the activity, then fetches page 1 of
 * the listing under fid "0".
 */
package com.mitato.downloader.ui

class FileListActivityBootFirst(private val activity: com.mitato.downloader.ui.FileListActivity) {
  operator fun invoke(): kotlin.Pair<kotlin.collections.List<com.mitato.downloader.core.FileEntry>, kotlin.Boolean> {
    var api: com.mitato.downloader.net.PanApi = activity.client
    // Must run first, because the sharePage call below reads activity.stoken.
    activity.stoken = api.shareToken(activity.pwdId, activity.passcode)
    return api.sharePage(activity.pwdId, activity.stoken, "0", 1)
  }
}
