/*
 * Entry screen that takes a share link and extraction code and first offers the combined text to
 * XWebPan.intercept. If that does not take it, ShareUrlParser parses the text and FileListActivity
 * opens for drive kinds that are implemented. Plain text shared from other apps fills the link
 * field, both at creation and through onNewIntent. The account summary is rebuilt on every
 * onResume, so logins made on other screens show when the user returns.
 */
package com.mitato.downloader.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.mitato.downloader.R
import com.mitato.downloader.core.PanKind
import com.mitato.downloader.core.ShareUrlParser
import com.mitato.downloader.data.AccountStore
import com.mitato.downloader.data.Prefs
import com.garnevik.app.XPanTabs
import com.garnevik.app.XWebPan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class MainActivity : AppCompatActivity() {

    private lateinit var etLink: EditText
    private lateinit var etPwd: EditText
    private lateinit var tvAccount: TextView
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        XPanTabs.install(this)

        etLink = findViewById(R.id.etLink)
        etPwd = findViewById(R.id.etPwd)
        tvAccount = findViewById(R.id.tvAccount)

        findViewById<Button>(R.id.btnParse).setOnClickListener { doParse() }
        findViewById<Button>(R.id.btnTasks).setOnClickListener {
            startActivity(Intent(this, TaskListActivity::class.java))
        }
        findViewById<Button>(R.id.btnDrive).setOnClickListener { MyDriveActivity.start(this) }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // handleShare writes to etLink, so it must run after the findViewById calls above, or the
        // lateinit field throws.
        handleShare(intent)
        askNotification()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    /** 接收"分享给本应用"：系统分享面板里点本应用，链接文本会进来 */
    private fun handleShare(intent: Intent?) {
        if (intent == null) return
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            // A missing or blank EXTRA_TEXT leaves any link already in the field unchanged.
            if (!text.isNullOrBlank()) etLink.setText(text)
        }
    }

    private fun askNotification() {
        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), and older versions allow
        // notifications without a runtime request, so nothing is asked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 9
            )
        }
    }

    private fun doParse() {
        XWebPan.fillPwd(this)
        // The code is appended after a marker word so the parser can find it in the same text,
        // e.g. link "abc" and code "x1" give "abc 提取码 x1"; an empty code field still adds the
        // marker.
        val raw = "${etLink.text} 提取码 ${etPwd.text}"
        // 已被内置网页版处理时不再继续解析
        if (XWebPan.intercept(this, raw)) return
        // A null result means no share link was recognised; a recognised but unimplemented kind is
        // rejected next, so only supported kinds reach history and the file list.
        val ref = ShareUrlParser.parse(raw)
        if (ref == null) {
            toast("没识别到分享链接，请把整段链接或口令粘进来")
            return
        }
        if (!ref.kind.implemented) {
            toast("${ref.kind.label} 会在下一版接入，当前版本支持夸克、UC 和阿里云盘")
            return
        }
        // Only the link field's text is stored in history, not the extraction code.
        Prefs.pushHistory(this, etLink.text.toString())
        FileListActivity.start(this, ref)
    }

    override fun onResume() {
        super.onResume()
        refreshAccount()
    }

    private fun refreshAccount() {
        val lines = mutableListOf<String>()
        // The kinds are listed explicitly, so a PanKind shows in the summary only if it is added
        // here.
        for (kind in listOf(PanKind.QUARK, PanKind.UC, PanKind.ALIYUN, PanKind.XUNLEI)) {
            val account = AccountStore.active(this, kind)
            val n = AccountStore.list(this, kind).size
            val who = account?.name ?: "未登录"
            // The count is added only with two or more saved accounts, e.g. three accounts with
            // active name A give the label, then "：A（共 3 个）"; with no active account the line
            // shows 未登录.
            lines += "${kind.label}：$who" + if (n > 1) "（共 $n 个）" else ""
        }
        tvAccount.text = lines.joinToString("\n")
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
