/*
 * Lifecycle states of a download task, each with a Chinese display label.
 */
package com.mitato.downloader.engine

enum class TaskStatus(val label: String) {
    QUEUED("排队中"),      // 已加入队列，等待开始
    RUNNING("下载中"),     // 正在下载
    PAUSED("已暂停"),      // 暂停
    DONE("已完成"),        // 下载完成
    FAILED("失败"),        // 出错
    CANCELED("已取消")     // 已取消
}
