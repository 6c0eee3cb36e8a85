package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry

/** 从列表项取文件名。 */
internal val fileNameSelector: (FileEntry) -> CharSequence = { it.name }
