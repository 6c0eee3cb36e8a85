package com.mitato.downloader.core

/** 解析出来的分享引用：哪一家、shareId、提取码（没有则为空串）。 */
data class ShareRef(
    val kind: PanKind,
    val id: String,           // shareId
    val passcode: String,     // 提取码
)
