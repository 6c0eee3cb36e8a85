/*
 * When the exception has no message, the failure line uses its toString instead.
 */
package com.mitato.downloader.ui

import com.mitato.downloader.net.XunleiClient

/**
 * 生成自检文本，复用 [XunleiClient.diagnose]。
 * 吞掉任何异常，失败时返回失败说明。
 */
internal fun diagnosisReport(client: XunleiClient): String = runCatching {
    client.diagnose()
}.getOrElse { "自检失败：${it.message ?: it.toString()}" }
