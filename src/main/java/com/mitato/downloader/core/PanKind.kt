/*
 * Keeps each supported drive's request settings as enum data: API root, the client parameters pr
 * and ve, origin, referer, user agent and an optional sec-ch-ua value. It also holds per-kind page
 * addresses and the cookie names that mark a login. The when expressions cover every constant with
 * no else branch, so adding a constant will not compile until loginUrl, loginRoute, rootUrl and
 * loginCookies each get a case.
 */
package com.mitato.downloader.core

/**
 * 网盘种类。各家接口前缀、客户端参数、UA、所需 Cookie 各不相同，
 * 这里把差异表成数据。
 */
enum class PanKind(
    val label: String,
    val apiBase: String,       // 网盘 API 根
    val pr: String,            // 客户端标识参数
    val ve: String,            // 客户端版本
    val origin: String,
    val referer: String,
    val ua: String,            // 网盘客户端 UA
    val secChUa: String?,      // 客户端指纹头（仅 UC 设置）
    val implemented: Boolean,
) {
    /**
     * The ve value here matches the version carried inside this constant's user agent.
     */
    QUARK("夸克网盘", "https://drive-pc.quark.cn", pr = "ucpro", ve = "3.14.2",
        origin = "https://pan.quark.cn", referer = "https://pan.quark.cn/",
        ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) quark-cloud-drive/3.14.2 Chrome/112.0.5615.165 " +
            "Electron/24.1.3.8 Safari/537.36 Channel/pckk_other_ch",
        secChUa = null, implemented = true),
    /**
     * This is the only constant with a non-null secChUa, so any code that reads that field must
     * handle null for all the others.
     */
    UC("UC网盘", "https://pc-api.uc.cn", pr = "UCBrowser", ve = "1.8.8",
        origin = "https://drive.uc.cn", referer = "https://drive.uc.cn/",
        ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) uc-cloud-drive/2.5.20 Chrome/100.0.4896.160 " +
            "Electron/18.3.5.4-b478491100 Safari/537.36 Channel/ucpan_other_ch",
        secChUa = "\"Not=A?Brand\";v=\"99\", \"Chromium\";v=\"100\", \"Google Chrome\";v=\"100\"",
        implemented = true),
    /**
     * Here and in the next constant, pr and ve are empty strings rather than null.
     */
    ALIYUN("阿里云盘", "https://api.aliyundrive.com", pr = "", ve = "",
        origin = "https://www.alipan.com", referer = "https://www.alipan.com/",
        ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        secChUa = null, implemented = true),
    XUNLEI("迅雷云盘", "https://api-pan.xunlei.com", pr = "", ve = "",
        origin = "https://pan.xunlei.com", referer = "https://pan.xunlei.com/",
        ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        secChUa = null, implemented = true);

    /** 登录时打开的页面 */
    val loginUrl: String
        get() = when (this) {
            QUARK -> "https://pan.quark.cn/#/list/all"
            UC -> "https://drive.uc.cn/#/list/all"
            ALIYUN -> "https://www.alipan.com/drive"
            XUNLEI -> "https://pan.xunlei.com/login"
        }

    // 各家登录页路由
    val loginRoute: String
        get() = when (this) {
            QUARK -> "https://pan.quark.cn/#/login"
            UC -> "https://drive.uc.cn/#/login"
            ALIYUN -> "https://www.alipan.com/sign/in"
            // For this kind, loginRoute and rootUrl are the same address.
            XUNLEI -> "https://pan.xunlei.com/"
        }

    /** 网盘站点根地址 */
    val rootUrl: String
        get() = when (this) {
            QUARK -> "https://pan.quark.cn/"
            UC -> "https://drive.uc.cn/"
            ALIYUN -> "https://www.alipan.com/"
            XUNLEI -> "https://pan.xunlei.com/"
        }

    /** 登录态所需的 Cookie 名 */
    val loginCookies: List<String> get() = when (this) {
        // QUARK and UC share one list, so changing it affects both kinds.
        QUARK, UC -> listOf("__pus", "__puus")
        ALIYUN -> listOf("token", "refresh_token")
        // This kind has a single cookie name, unlike the two-name lists above.
        XUNLEI -> listOf("xlly_s")
    }
}
