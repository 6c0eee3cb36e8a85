/*
 * Builds a diagnostic report for one entry. Any exception becomes a prefixed message with its text
 * instead of being thrown.
 */
package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry

class FileListActivityDiagnoseReport(private val activity: FileListActivity,
    private val target: FileEntry) {
  suspend operator fun invoke(): String = try {
    activity.buildReport(target)
  } catch (e: Exception) {
    "诊断失败：${(e.message ?: e)}"
  }
}
