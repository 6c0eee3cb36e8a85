package com.mitato.downloader.core

/** 请求网盘接口时用到的上下文 */
data class LinkContext(
    val kind: PanKind,
    val pwdId: String,
    val stoken: String,
    val fid: String,
    val fidToken: String,
    val cookie: String,
)
