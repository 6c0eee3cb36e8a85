/*
 * Declares what a network-drive backend must provide: login state and account details, a listing
 * of the user's own folders, paged listing of a share, conversion of fids into download URLs, and
 * deletion of the user's own files.
 */
package com.mitato.downloader.net

import com.mitato.downloader.core.FileEntry

/** 网盘列举/下载的接口 */
interface PanApi {
    fun accountNick(): String?
    fun credential(): String
    fun currentCookie(): String

    /** 删除一批本人网盘 fid，返回是否成功 */
    fun deleteFiles(fids: List<String>): Boolean

    /** 下载时使用的请求头 */
    fun downloadHeaders(): Map<String, String>

    fun hasLogin(): Boolean

    /** 传 fids，返回对应的下载地址 */
    fun ownDownloadUrls(fids: List<String>): List<String>

    fun ownList(parentId: String): List<FileEntry>

    /** 传分享中的 fids，返回对应的下载地址 */
    fun shareDownloadUrls(fids: List<String>, tokens: List<String>, pwdId: String, stoken: String): List<String>

    /** 返回 (本页文件, 是否还有下一页) */
    fun sharePage(pwdId: String, stoken: String, parentFid: String, page: Int): Pair<List<FileEntry>, Boolean>

    /**
     * Takes a share's pwdId and passcode and returns a string; the share listing and download
     * calls take a pwdId together with an stoken.
     */
    fun shareToken(pwdId: String, passcode: String): String
}
