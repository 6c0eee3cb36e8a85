/*
 * Probes url with a 1024-byte HTTP Range slice that starts at i MiB, sending the given headers.
 */
package com.mitato.downloader.ui

class FileListActivityProbeConcurrentJob(
    private val i: Int,
    private val activity: FileListActivity,
    private val url: String,
    private val headers: Map<String, String>) {
  operator fun invoke(): String {
    // For i = 2, start is 2097152 and the range is bytes=2097152-2098175, because range ends are
    // inclusive.
    val start = 1048576L * i
    return activity.probe(url, headers, "bytes=$start-${(start+1023)}")
  }
}
