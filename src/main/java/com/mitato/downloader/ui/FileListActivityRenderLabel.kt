/*
 * Maps a pair of strings to its second element as display text.
 */
package com.mitato.downloader.ui

object FileListActivityRenderLabel {
  operator fun invoke(it: Pair<String, String>): CharSequence = it.second
}
