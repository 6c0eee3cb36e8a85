/*
 * Checks the settings screen in three areas: signing in to each drive through LoginActivity and
 * managing a second Quark account, keeping thread count, theme and per-drive concurrency across a
 * fresh screen, and clearing logins. One SettingsActivity controller is built for each test.
 * Pausing and then resuming that controller is how the tests bring it back to the front, so its
 * account labels reflect changes made meanwhile. After each test, Kdl.reset clears screens and
 * tasks and the night mode is set back.
 */
package com.mitato.downloader

import android.webkit.CookieManager
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.mitato.downloader.Kdl.tap
import com.mitato.downloader.core.PanKind
import com.mitato.downloader.data.AccountStore
import com.mitato.downloader.data.Prefs
import com.mitato.downloader.ui.LoginActivity
import com.mitato.downloader.ui.SettingsActivity
import com.mitato.patch.XThreads
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AliyunStub
import stubs.UcproStub
import stubs.XunleiStub
import support.Jobs

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After fun tearDown() {
        Kdl.reset()
        // The dark theme chosen in a test applies app-wide, so it is returned to following the
        // system.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /**
     * JUnit builds this for each test instance before the test body runs, so accounts added later
     * only show after a pause and resume.
     */
    private val settings = Kdl.build(SettingsActivity::class.java)
    private fun text(id: Int) = settings.get().findViewById<TextView>(id).text.toString()

    /** 登录 for a drive: the site signs in and leaves these cookies; LoginActivity keeps the account. */
    private fun login(button: Int, site: String, vararg cookies: String) {
        settings.get().findViewById<Button>(button).performClick()
        val login = Kdl.started(LoginActivity::class.java)
        // Setting the site's cookies is what lets LoginActivity see a completed sign-in and finish
        // itself.
        cookies.forEach { CookieManager.getInstance().setCookie(site, it) }
        Jobs.until("signed in") { login.isFinishing }
        settings.pause().resume()
    }

    @Test fun loginEachDriveSecondAccountSwitchDelete() {
        UcproStub.quark().apply { account("pusA", "夸克甲", Jobs.folder("qa")); account("pusB", "夸克乙", Jobs.folder("qb")) }
        UcproStub.uc().account("ucA", "UC甲", Jobs.folder("ua"))
        AliyunStub().account("rt-a", "阿里甲", Jobs.folder("aa"))
        XunleiStub().account("xa", "迅雷甲", Jobs.folder("xa"))
        login(R.id.btnLoginQuark, "https://pan.quark.cn/", "__pus=pusA", "__puus=p1")
        login(R.id.btnLoginUc, "https://drive.uc.cn/", "__pus=ucA")
        login(R.id.btnLoginAliyun, "https://www.alipan.com/", "refresh_token=rt-a", "token=t1")
        login(R.id.btnLoginXunlei, "https://pan.xunlei.com/", "xlly_s=xa")
        assertEquals(listOf("夸克网盘：夸克甲", "UC网盘：UC甲", "阿里云盘：阿里甲", "迅雷云盘：迅雷甲"),
            listOf(R.id.tvQuark, R.id.tvUc, R.id.tvAliyun, R.id.tvXunlei).map { text(it) })

        login(R.id.btnLoginQuark, "https://pan.quark.cn/", "__pus=pusB")
        // A second Quark sign-in becomes the current account, and the label then adds the account
        // count.
        assertEquals("夸克网盘：夸克乙（共 2 个账号）", text(R.id.tvQuark))
        settings.get().findViewById<Button>(R.id.btnSwitchAccount).performClick()
        tap("○ 夸克甲")
        assertEquals("夸克网盘：夸克甲（共 2 个账号）", text(R.id.tvQuark))
        // A long press on an account item opens its actions, where 删除 removes it; with one account
        // left, the count suffix goes away.
        tap("○ 夸克乙", long = true)
        tap("删除")
        assertEquals("夸克网盘：夸克甲", text(R.id.tvQuark))
        // The kept Quark cookie must belong to 甲. The text after __pus= up to the next ';' is
        // taken; for example, "__pus=pusA; __puus=p1" gives pusA, and with no ';' the rest of the
        // string is used.
        assertEquals("pusA", Prefs.cookie(Kdl.app, PanKind.QUARK).substringAfter("__pus=").substringBefore(";"))
    }

    @Test fun threadsThemeAndDriveThreadsAreKept() {
        settings.get().findViewById<RadioButton>(R.id.rb32).performClick()
        settings.get().findViewById<RadioButton>(R.id.rbDark).performClick()
        // The Quark concurrency row is found by its full text, which shows the default 跟随总档位; its
        // dialog offers 8 路.
        Jobs.view(settings.get().window.decorView, "夸克并发    当前：跟随总档位")!!.performClick()
        tap("8 路")
        // A second SettingsActivity shows what was stored, not what the first screen still holds.
        val again = Kdl.build(SettingsActivity::class.java).get()
        assertTrue(again.findViewById<RadioButton>(R.id.rb32).isChecked)
        assertTrue(again.findViewById<RadioButton>(R.id.rbDark).isChecked)
        assertNotNull(Jobs.view(again.window.decorView, "夸克并发    当前：8 路"))
        // XThreads reports the Quark choice as the number 8.
        assertEquals(8, XThreads.getMode(Kdl.app, PanKind.QUARK))
    }

    @Test fun clearLoginsEmptiesQuarkUcAliyun() {
        AccountStore.upsert(Kdl.app, PanKind.QUARK, "__pus=a"); AccountStore.upsert(Kdl.app, PanKind.UC, "__pus=b")
        AccountStore.upsert(Kdl.app, PanKind.ALIYUN, "rt")
        // The screen was built before these upserts, so it is refreshed before clearing.
        settings.pause().resume()
        settings.get().findViewById<Button>(R.id.btnClearCookie).performClick()
        assertEquals(listOf("夸克网盘：未登录", "UC网盘：未登录", "阿里云盘：未登录"),
            listOf(R.id.tvQuark, R.id.tvUc, R.id.tvAliyun).map { text(it) })
    }
}
