/*
 * Builds the settings screen. It restores and saves the download thread count and the theme, opens
 * LoginActivity for each cloud drive, and shows the account state of each drive. describe reads
 * that state from AccountStore, and refreshAccounts writes it into the four status views on every
 * onResume, after logins are cleared, and whenever the account dialog changes or closes. The
 * account dialog is built in code, and rebuildAccountDialog redraws its contents after each select
 * or delete, so the dialog always matches the store.
 */
package com.mitato.downloader.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.mitato.downloader.R
import com.mitato.downloader.core.PanKind
import com.mitato.downloader.data.AccountStore
import com.mitato.downloader.data.Prefs
import com.mitato.downloader.engine.MultiPartDownloader
import com.mitato.patch.XUi

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.title = "设置"

        // 线程模式：每次重建时按记忆值选中，并在用户切换时保存。
        val map = mapOf(R.id.rb8 to 8, R.id.rb16 to 16, R.id.rb32 to 32, R.id.rb64 to 64,
            R.id.rb128 to 128, R.id.rb256 to 256, R.id.rb512 to 512, R.id.rb1024 to 1024)
        val saved = Prefs.threads(this)
        map.forEach { (rid, v) ->
            val rb = findViewById<RadioButton>(rid)
            // The checked state is set before the listener is attached, so restoring the saved
            // choice does not write it back. When another button in the group gets checked, this
            // listener fires with checked false and is ignored.
            if (v == saved) rb.isChecked = true
            rb.setOnCheckedChangeListener { _, checked -> if (checked) Prefs.setThreads(this, v) }
        }

        // 主题切换 —— 持久化并立即生效（0 跟随系统，1 浅色，2 深色）。
        val rbSys = findViewById<RadioButton>(R.id.rbSystem)
        val rbLight = findViewById<RadioButton>(R.id.rbLight)
        val rbDark = findViewById<RadioButton>(R.id.rbDark)
        // Any stored value other than 1 or 2 falls back to following the system.
        when (Prefs.theme(this)) {
            1 -> rbLight.isChecked = true
            2 -> rbDark.isChecked = true
            else -> rbSys.isChecked = true
        }
        // The listeners are attached only after the first check, so restoring the saved theme does
        // not call applyTheme and recreate the activity.
        rbSys.setOnCheckedChangeListener { _, c -> if (c) applyTheme(0) }
        rbLight.setOnCheckedChangeListener { _, c -> if (c) applyTheme(1) }
        rbDark.setOnCheckedChangeListener { _, c -> if (c) applyTheme(2) }

        // 网盘登录 / 换号 / 清登录
        findViewById<Button>(R.id.btnLoginQuark).setOnClickListener { login(PanKind.QUARK) }
        findViewById<Button>(R.id.btnLoginUc).setOnClickListener { login(PanKind.UC) }
        findViewById<Button>(R.id.btnLoginAliyun).setOnClickListener { login(PanKind.ALIYUN) }
        findViewById<Button>(R.id.btnLoginXunlei).setOnClickListener { login(PanKind.XUNLEI) }
        findViewById<Button>(R.id.btnSwitchAccount).setOnClickListener { showAccountDialog() }
        // Clears the stored logins for Quark, UC and Aliyun, then reads the account state again so
        // the status lines show the result.
        findViewById<Button>(R.id.btnClearCookie).setOnClickListener {
            Prefs.clearCookie(this, PanKind.QUARK)
            Prefs.clearCookie(this, PanKind.UC)
            Prefs.clearAliyun(this)
            refreshAccounts()
            toast("已清除登录信息")
        }

        val mp = MultiPartDownloader(this, 4)
        // The text shows the downloader's own storage directory, followed by a hint about
        // exporting finished files.
        val dir = mp.downloadDir()
        findViewById<TextView>(R.id.tvDir).text = dir.absolutePath +
                "\n下载完成后可在任务里「保存到下载」导出到系统下载目录"

        // 在设置页追加下载线程设置
        XUi.attachThreadsSetting(this)
    }

    private fun applyTheme(mode: Int) {
        // The mode is saved first because setDefaultNightMode recreates the activity, and the new
        // onCreate reads Prefs.theme to choose which button to check.
        Prefs.setTheme(this, mode)
        val night = when (mode) {
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(night)      // 立即切换（会重建 Activity）
    }

    private fun login(kind: PanKind) {
        // LoginActivity gets the enum name, for example "QUARK", under the "kind" extra.
        startActivity(Intent(this, LoginActivity::class.java).putExtra("kind", kind.name))
    }

    /**
     * This runs on the first show and again after returning from LoginActivity, so a new login
     * shows up without a manual refresh.
     */
    override fun onResume() { super.onResume(); refreshAccounts() }

    private fun refreshAccounts() {
        findViewById<TextView>(R.id.tvQuark).text = describe(this, PanKind.QUARK)
        findViewById<TextView>(R.id.tvUc).text = describe(this, PanKind.UC)
        findViewById<TextView>(R.id.tvAliyun).text = describe(this, PanKind.ALIYUN)
        findViewById<TextView>(R.id.tvXunlei).text = describe(this, PanKind.XUNLEI)
    }

    /**
     * With no accounts, the line says not logged in. Otherwise it shows the active account's name,
     * or a generic logged-in word when none is active, and adds a count when there are several
     * accounts. For example, two accounts with "A" active give "label：A（共 2 个账号）".
     */
    private fun describe(ctx: Activity, kind: PanKind): String {
        val list = AccountStore.list(ctx, kind)
        if (list.isEmpty()) return "${kind.label}：未登录"
        val active = AccountStore.active(ctx, kind)
        val extra = if (list.size > 1) "（共 ${list.size} 个账号）" else ""
        return "${kind.label}：${active?.name ?: "已登录"}$extra"
    }

    /** 账号切换：查看各网盘账号、点击设默认、长按删除、添加新账号 */
    private fun showAccountDialog() {
        // Density converts dp to pixels. At density 2.0, the 16 dp side padding is 32 px.
        val dp = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * dp).toInt(), (8 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
        }
        rebuildAccountDialog(box, this, dp)
        val scroll = ScrollView(this).apply { addView(box) }
        val dialog = AlertDialog.Builder(this).setTitle("账号")
            .setView(scroll).setNegativeButton("关闭", null).create()
        // Refreshing on dismiss keeps the status lines in step, even when the dialog closes
        // without any click.
        dialog.setOnDismissListener { refreshAccounts() }   // 关闭后刷新账号状态
        dialog.show()
    }

    private fun rebuildAccountDialog(box: LinearLayout, ctx: Activity, dp: Float) {
        // Clearing first lets the select and delete handlers call this again on the same box,
        // which redraws the dialog in place instead of opening a new one.
        box.removeAllViews()
        for (kind in listOf(PanKind.QUARK, PanKind.UC, PanKind.ALIYUN, PanKind.XUNLEI)) {
            box.addView(TextView(ctx).apply {
                text = kind.label; textSize = 13f; setPadding(0, (10 * dp).toInt(), 0, (4 * dp).toInt()); alpha = .6f
            })
            val list = AccountStore.list(ctx, kind)
            val active = AccountStore.active(ctx, kind)
            if (list.isEmpty()) {
                box.addView(TextView(ctx).apply {
                    text = "  还没登录"; textSize = 13f; alpha = .5f; setPadding(0, 0, 0, (6 * dp).toInt())
                })
            }
            for (a in list) {
                // An account is marked filled only when its id matches the active one. If no
                // account is active, every row shows a hollow marker.
                val isActive = a.id == active?.id
                box.addView(TextView(ctx).apply {
                    text = (if (isActive) "● " else "○ ") + a.name
                    textSize = 15f
                    setPadding(0, (10 * dp).toInt(), 0, (10 * dp).toInt())
                    // Sets this account as the default, then updates both the screen's status
                    // lines and the dialog's markers.
                    setOnClickListener { AccountStore.setActive(ctx, kind, a.id); refreshAccounts(); rebuildAccountDialog(box, ctx, dp) }
                    // Returning true consumes the long press, so the plain click handler does not
                    // also select the account.
                    setOnLongClickListener {
                        AlertDialog.Builder(ctx).setMessage("删除账号「${a.name}」？\n正在下载的任务不受影响。")
                            .setPositiveButton("删除") { _, _ -> AccountStore.remove(ctx, kind, a.id); refreshAccounts(); rebuildAccountDialog(box, ctx, dp) }
                            .setNegativeButton("取消", null).show(); true
                    }
                })
            }
            box.addView(Button(ctx).apply {
                text = "＋ 登录新账号"; textSize = 13f
                setOnClickListener { login(kind) }   // 走 LoginActivity 登录
            })
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
