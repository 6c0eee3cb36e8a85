/*
 * Fills one list through collectDir, starting at the folder's fid, then returns it.
 */
package com.mitato.downloader.ui

import com.mitato.downloader.core.FileEntry

/** 收集整个文件夹内的文件（IO 线程）。 */
internal fun MyDriveActivity.collectFolderFiles(dir: FileEntry): ArrayList<FileEntry> {
    val out = ArrayList<FileEntry>()
    collectDir(dir.fid, out)
    return out
}
