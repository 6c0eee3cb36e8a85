/*
 * Describes one drive item and derives display values from it: a video flag taken from the
 * category text or a case-insensitive extension match, and a readable size that is empty for
 * folders.
 */
package com.mitato.downloader.core

/** 网盘里的一项（文件或文件夹）。 */
data class FileEntry(
    val fid: String,
    val token: String,
    val name: String,
    val size: Long,
    val isDir: Boolean,
    val category: String = "",      // 网盘返回的分类信息
) {
    /** 按分类或扩展名判断是否视频 */
    val isVideo: Boolean
        get() = category.contains("video") ||
                name.endsWith(".mp4", true) || name.endsWith(".mkv", true) ||
                name.endsWith(".ts", true) || name.endsWith(".avi", true) ||
                name.endsWith(".mov", true)

    val readableSize: String get() = if (isDir) "" else humanSize(size)

    companion object {
        fun humanSize(b: Long): String {
            if (b <= 0) return "未知大小"
            val u = arrayOf("B", "KB", "MB", "GB", "TB")
            var v = b.toDouble(); var i = 0
            // Divides by 1024 until the value is under 1024 or the unit reaches TB, so 1536 gives
            // 1.50KB, while 512 stays 512B with no decimals.
            while (v >= 1024 && i < u.size - 1) { v /= 1024; i++ }
            return if (i == 0) "${b}B" else "%.2f%s".format(v, u[i])
        }
    }
}
