/*
 * Turns pasted text into a ShareRef. The trimmed text is matched against per-drive link patterns
 * in list order, and the first match supplies the kind and the captured id. A separate scan of the
 * whole text then supplies a four-character passcode or an empty string.
 */
package com.mitato.downloader.core

/**
 * 分享链接解析——把"贴进来的文本"分流成 (网盘, shareId, 提取码)。
 *
 * 正则按网盘分组维护，链接形态变了只改这里。
 */
object ShareUrlParser {

    /** 各网盘的分享链接识别规则（id 捕获组 + 判定用的 host 片段）。 */
    private val rules: List<Pair<PanKind, Regex>> = listOf(
        // 夸克: pan.quark.cn/s/<segment>
        PanKind.QUARK to Regex("""(?:pan\.quark\.cn|quark\.cn)/s/([A-Za-z0-9]+)"""),
        // UC: drive.uc.cn/s/<segment>
        PanKind.UC to Regex("""drive\.uc\.cn/s/([A-Za-z0-9]+)"""),
        // 阿里云盘：aliyundrive.com 或 alipan.com
        PanKind.ALIYUN to Regex("""(?:aliyundrive\.com|alipan\.com)/s/([A-Za-z0-9]+)"""),
        // 迅雷云盘：pan.xunlei.com/s/<segment...>
        PanKind.XUNLEI to Regex("""pan\.xunlei\.com/s/([A-Za-z0-9_-]+)"""),
    )

    /** 提取码常见写法：pwd=xxxx，或 提取码:abcd。 */
    private val pwdRules: List<Regex> = listOf(
        Regex("""(?:pwd|passcode|password)=([A-Za-z0-9]{4})"""),
        Regex("""(?:提取码|提取碼|密码|口令)\s*[:：]?\s*([A-Za-z0-9]{4})"""),
    )

    /** 从一段文本里解析出第一条可识别的分享引用，识别不了返回 null。 */
    fun parse(text: String): ShareRef? {
        val t = text.trim()
        if (t.isEmpty()) return null
        // 按顺序试各网盘的分享链接规则
        for ((kind, re) in rules) {
            // find searches anywhere in the text, so surrounding words are allowed; if there are
            // two links, the rule earlier in the list wins, not the link earlier in the text.
            val m = re.find(t) ?: continue
            val id = m.groupValues[1]
            return ShareRef(kind, id, findPasscode(t))
        }
        return null
    }

    /** 去掉首尾空白后是否恰为 4 位字母数字。 */
    fun looksLikePasscode(text: String): Boolean = Regex("""^[A-Za-z0-9]{4}$""").matches(text.trim())

    /** 尽量把提取码捞出来；找不到返回空串。 */
    private fun findPasscode(t: String): String {
        // Rules are tried in order, so a pwd= value beats a labeled one: "pwd=ab12 提取码:cd34" gives
        // ab12.
        for (re in pwdRules) re.find(t)?.let { return it.groupValues[1] }
        return ""
    }
}
