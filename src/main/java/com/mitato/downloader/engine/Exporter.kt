/*
 * Copies a finished file into the system Downloads folder (the subfolder XExport's auto-save
 * uses) and returns the new item's Uri, or null on any failure. From API 29 the copy goes through
 * MediaStore.Downloads and stays pending until all bytes are written; older systems get a plain
 * file copy. mimeOf maps a file name's extension to a MIME type, for the export and for the open
 * intent.
 */
package com.mitato.downloader.engine

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Exporter {
    private const val FOLDER = "\u9e3d\u5b50\u4e0b\u8f7d"

    suspend fun export(ctx: Context, src: File): Uri? = withContext(Dispatchers.IO) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                val cr = ctx.contentResolver
                val v = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, src.name)
                    put(MediaStore.Downloads.MIME_TYPE, mimeOf(src.name))
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER)
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v) ?: return@withContext null
                try {
                    cr.openOutputStream(uri)!!.use { out -> src.inputStream().use { it.copyTo(out) } }
                } catch (e: Exception) {
                    cr.delete(uri, null, null); return@withContext null
                }
                cr.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
                uri
            } else {
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER)
                dir.mkdirs()
                Uri.fromFile(src.copyTo(File(dir, src.name), overwrite = true))
            }
        } catch (e: Exception) { null }
    }

    /** 按扩展名取 MIME；认不出时为 application/octet-stream。 */
    fun mimeOf(name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
}
