/*
 * Maps a pair of strings to its second element as display text.
 */
package com.mitato.downloader.ui

object FileListActivityRenderLabel {
  operator fun invoke(it: kotlin.Pair<kotlin.String, kotlin.String>): kotlin.CharSequence = it.second
}
