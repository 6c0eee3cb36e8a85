/*
 * Drives the 我的网盘 screen end to end against per-drive hosts, each of which lists a local folder
 * for a registered account. The tests cover tab switching, entering a folder and going up, account
 * switching, the row menu actions, folder download and delete, a late listing answer after a tab
 * change, the signed-out and empty hints, and the Xunlei captcha detour through LoginActivity.
 * Each test registers accounts both on the host and in AccountStore, then opens the screen from
 * the entry screen. Kdl.until polls the condition and hands queued intents to DownloadService
 * before each check. Kdl.reset runs after every test to destroy screens and the service and to
 * remove stored tasks.
 */
package com.mitato.downloader

import android.content.ClipboardManager
import android.content.Context
import android.webkit.CookieManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mitato.downloader.Kdl.row
import com.mitato.downloader.Kdl.rows
import com.mitato.downloader.Kdl.tap
import com.mitato.downloader.Kdl.until
import com.mitato.downloader.core.PanKind
import com.mitato.downloader.data.AccountStore
import com.mitato.downloader.engine.TaskStatus
import com.mitato.downloader.engine.TaskStore
import com.mitato.downloader.ui.LoginActivity
import com.mitato.downloader.ui.MyDriveActivity
import com.mitato.downloader.ui.PreviewActivity
import com.mitato.downloader.ui.TaskListActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.AliyunStub
import stubs.UcproStub
import stubs.XunleiStub
import support.Jobs

@RunWith(RobolectricTestRunner::class)
class MyDriveTest {
    @After fun tearDown() = Kdl.reset()

    /** An own folder: docs/ (two files) and a.bin. */
    private fun folder(): File = Jobs.folder("own").also {
        Jobs.file(it, "docs/n1.txt", 3000); Jobs.file(it, "docs/n2.txt", 4000); Jobs.file(it, "a.bin", 90_000)
    }

    private fun open(): MyDriveActivity = openCtl().get()

    /** 我的网盘 from the downloader's entry screen. */
    private fun openCtl(): ActivityController<MyDriveActivity> {
        // Opens the screen the way a user does, through the entry screen's drive button, then
        // builds the activity from the intent that tap started.
        Kdl.main().findViewById<Button>(R.id.btnDrive).performClick()
        return Kdl.startedCtl(MyDriveActivity::class.java)
    }

    private fun rv(a: MyDriveActivity) = a.findViewById<RecyclerView>(R.id.rvFiles)

    @Test fun eachTabListsOwnFolderEnterAndUp() {
        val own = folder()
        // All four drives' accounts list the same folder, so one expected listing covers every
        // tab; each drive gets its own cookie or token format in AccountStore.
        UcproStub.quark().account("q1", "夸克", own); UcproStub.uc().account("u1", "UC", own)
        AliyunStub().account("rt1", "阿里", own); XunleiStub().account("x1", "迅雷", own)
        AccountStore.upsert(Kdl.app, PanKind.QUARK, "__pus=q1"); AccountStore.upsert(Kdl.app, PanKind.UC, "__pus=u1")
        AccountStore.upsert(Kdl.app, PanKind.ALIYUN, "rt1"); AccountStore.upsert(Kdl.app, PanKind.XUNLEI, "xlly_s=x1||||")
        val a = open()
        val path = a.findViewById<TextView>(R.id.tvPath)
        for ((tab, kind) in listOf(R.id.tabQuark to PanKind.QUARK, R.id.tabUc to PanKind.UC,
                R.id.tabAliyun to PanKind.ALIYUN, R.id.tabXunlei to PanKind.XUNLEI)) {
            a.findViewById<Button>(tab).performClick()
            // The path label must begin with the drive's label followed by a space, and the root
            // rows must come in the order docs, then a.bin.
            until("root of $kind") { path.text.startsWith(kind.label + " ") && rows(rv(a)) == listOf("docs", "a.bin") }
            row(rv(a), "docs").performClick()
            until("docs of $kind") { rows(rv(a)) == listOf("n1.txt", "n2.txt") }
            // Tapping the path label goes up one level, back to the root listing.
            a.findViewById<TextView>(R.id.tvPath).performClick()
            until("up in $kind") { rows(rv(a)) == listOf("docs", "a.bin") }
        }
    }

    @Test fun accountDialogSwitchesAccount() {
        val other = Jobs.folder("other").also { Jobs.file(it, "b.bin", 10) }
        UcproStub.quark().apply { account("q1", "甲", folder()); account("q2", "乙", other) }
        AccountStore.upsert(Kdl.app, PanKind.QUARK, "__pus=q1", name = "甲")
        AccountStore.upsert(Kdl.app, PanKind.QUARK, "__pus=q2", name = "乙")
        val a = open()
        // The screen opens on 乙, the account upserted last, before any switch is made.
        until("乙's root") { rows(rv(a)) == listOf("b.bin") }
        a.findViewById<Button>(R.id.btnAccount).performClick()
        // Account items in the dialog carry ○ before the name; tapping 甲 makes it the current
        // account.
        tap("○ 甲")
        until("甲's root") { rows(rv(a)) == listOf("docs", "a.bin") }
    }

    @Test fun rowMenuPreviewDownloadCopyDelete() {
        val own = folder(); val pic = File(own, "p.png")
        // Writes a real 30×20 PNG, so the preview status can report its size as p.png followed by
        // 30×20.
        ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", pic)
        UcproStub.quark().account("q1", "甲", own)
        AccountStore.upsert(Kdl.app, PanKind.QUARK, "__pus=q1")
        val a = open()
        until("root") { rows(rv(a)) == listOf("docs", "a.bin", "p.png") }
        row(rv(a), "p.png").performClick(); tap("预览")
        // The preview intent is checked first, then built through Kdl.build so that reset also
        // destroys it.
        val preview = Kdl.next()
        assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
        val shown = Kdl.build(PreviewActivity::class.java, preview).get()
        until("image shown") { shown.findViewById<TextView>(R.id.tvStatus).text.toString() == "p.png   30×20" }
        assertNotNull(shown.findViewById<ImageView>(R.id.ivPreview).drawable)
        row(rv(a), "a.bin").performClick(); tap("下载")
        Kdl.started(TaskListActivity::class.java)
        until("downloaded") { TaskStore.all().any { it.name == "a.bin" && it.status == TaskStatus.DONE } }
        // Compares the downloaded task file byte for byte with a.bin in the host folder.
        assertArrayEquals(File(own, "a.bin").readBytes(), TaskStore.all().first { it.name == "a.bin" }.file!!.readBytes())
        row(rv(a), "a.bin").performClick(); tap("复制直链")
        val cm = Kdl.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // primaryClip is null until the copy lands; the ?. chain then yields null, so the
        // condition reads false instead of throwing while the test waits.
        until("copied") { cm.primaryClip?.getItemAt(0)?.text?.startsWith("https://dl.example/d/") == true }
        // Deleting takes two taps, the menu entry and then 删除 in the confirmation; the file must
        // also vanish from the host folder, not just from the list.
        row(rv(a), "p.png").performClick(); tap("删除（移入回收站）"); tap("删除")
        until("deleted") { !pic.exists() && rows(rv(a)) == listOf("docs", "a.bin") }
    }

    @Test fun folderLongPressDownloadsAllThenDeletes() {
        val own = folder()
        UcproStub.uc().account("u1", "甲", own)
        AccountStore.upsert(Kdl.app, PanKind.UC, "__pus=u1")
        val a = open()
        a.findViewById<Button>(R.id.tabUc).performClick()
        until("root") { rows(rv(a)) == listOf("docs", "a.bin") }
        row(rv(a), "docs").performLongClick(); tap("下载整个文件夹")
        Kdl.started(TaskListActivity::class.java)
        // reset removed the tasks of earlier tests, so the two finished tasks can only be the two
        // files in docs.
        until("both done") { TaskStore.all().count { it.status == TaskStatus.DONE } == 2 }
        assertEquals(setOf("n1.txt", "n2.txt"), TaskStore.all().map { it.name }.toSet())
        row(rv(a), "docs").performLongClick(); tap("删除（移入回收站）"); tap("删除")
        until("folder gone") { !File(own, "docs").exists() && rows(rv(a)) == listOf("a.bin") }
    }

    @Test fun tabSwitchedWhileListingShowsOnlyTheNewTab() {
        UcproStub.quark().account("q1", "甲", folder()); UcproStub.uc().account("u1", "乙", Jobs.folder("uc").also { Jobs.file(it, "u.bin", 10) })
        AccountStore.upsert(Kdl.app, PanKind.QUARK, "__pus=q1"); AccountStore.upsert(Kdl.app, PanKind.UC, "__pus=u1")
        // Holds Quark's /file/sort answers until release; use closes the hold even when an
        // assertion fails, which restores the host's normal handler.
        Kdl.Hold("drive-pc.quark.cn") { "/file/sort" in it }.use { hold ->
            val a = open()
            // The screen opens on the Quark tab, so its first listing request is the one that gets
            // held.
            until("quark asked") { hold.asked.get() == 1 }
            a.findViewById<Button>(R.id.tabUc).performClick()
            until("uc listed") { rows(rv(a)) == listOf("u.bin") }
            hold.release()
            // After the held Quark answer is delivered and the app has had half a second to handle
            // it, the list must still show UC's rows, so an answer for the old tab must not
            // replace them.
            assertEquals(listOf("u.bin"), rows(rv(a)))
        }
    }

    @Test fun notSignedInShowsTheLoginHint() {
        val a = open()
        // With no account at all, the hint names 夸克网盘, the tab the screen opens on.
        assertEquals("夸克网盘 还没登录，点上面的账号按钮登录", a.findViewById<TextView>(R.id.tvEmpty).text.toString())
    }

    @Test fun xunleiEmptyFolderDiagnosis() {
        XunleiStub().account("x1", "迅雷", Jobs.folder("empty"))
        AccountStore.upsert(Kdl.app, PanKind.XUNLEI, "xlly_s=x1||||")
        val a = open()
        a.findViewById<Button>(R.id.tabXunlei).performClick()
        val empty = a.findViewById<TextView>(R.id.tvEmpty)
        until("empty hint") { empty.text.startsWith("这个文件夹是空的（点这里自检）") }
        empty.performClick()
        // Tapping the hint opens a report dialog, which must count 0 items at the root and name
        // the account.
        until("report") { Kdl.dialogText().contains("根目录：0 项") }
        assertTrue(Kdl.dialogText().contains("账号：迅雷"))
    }

    @Test fun xunleiCaptchaGoesThroughLoginAndLists() {
        val xl = XunleiStub().apply { account("x1", "迅雷", folder()) }
        AccountStore.upsert(Kdl.app, PanKind.XUNLEI, "xlly_s=x1||||")
        // After this call, the Xunlei tab's listing is expected to raise the verification dialog
        // asserted below.
        xl.check("x1")
        val ctl = openCtl(); val a = ctl.get()
        a.findViewById<Button>(R.id.tabXunlei).performClick()
        until("asks") { Kdl.dialogText().contains("迅雷要人机验证") }
        tap("去取验证码")
        val login = Kdl.started(LoginActivity::class.java)
        // The login screen is started in captcha-only mode and stays open until the check is
        // passed.
        assertTrue(login.intent.getBooleanExtra("captcha_only", false))
        assertFalse(login.isFinishing)
        // The site's check is passed in the page; its cookies are there.
        xl.pass("x1")
        CookieManager.getInstance().setCookie("https://pan.xunlei.com/", "xlly_s=x1")
        // Uses Jobs.until rather than Kdl.until, so no service intents are handled while waiting
        // for LoginActivity to finish itself.
        Jobs.until("verified") { login.isFinishing }
        // Brings the drive screen back to the front, as happens when the login screen closes,
        // which is where it lists again.
        ctl.pause().resume()
        until("listed") { rows(rv(a)) == listOf("docs", "a.bin") }
    }
}
