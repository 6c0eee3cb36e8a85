package com.mitato.downloader.ui

/** 取二元组的第二项。 */
internal val secondSelector: (Pair<String, String>) -> CharSequence = { it.second }
