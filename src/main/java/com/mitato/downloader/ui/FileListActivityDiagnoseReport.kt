/*
 * Builds a diagnostic report for one entry. Any exception becomes a prefixed message with its text
 * instead of being thrown.
 */
package com.mitato.downloader.ui

class FileListActivityDiagnoseReport(private val activity: com.mitato.downloader.ui.FileListActivity,
    private val target: com.mitato.downloader.core.FileEntry) {
  suspend operator fun invoke(): kotlin.String = try {
    activity.buildReport(target)
  } catch (e: kotlin.Exception) {
    "诊断失败：${(e.message ?: e)}"
  }
}
