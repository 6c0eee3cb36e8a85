/*
 * Probes url with a 1024-byte HTTP Range slice that starts at i MiB, sending the given headers.
 */
package com.mitato.downloader.ui

class FileListActivityProbeConcurrentJob(
    private val i: kotlin.Int,
    private val activity: com.mitato.downloader.ui.FileListActivity,
    private val url: kotlin.String,
    private val headers: kotlin.collections.Map<kotlin.String, kotlin.String>) {
  operator fun invoke(): kotlin.String {
    // For i = 2, start is 2097152 and the range is bytes=2097152-2098175, because range ends are
    // inclusive.
    var start: kotlin.Long = 1048576L*i
    return activity.probe(url, headers, "bytes=$start-${(start+1023)}")
  }
}
