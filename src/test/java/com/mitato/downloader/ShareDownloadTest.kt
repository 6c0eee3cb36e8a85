/*
 * Drives the app end to end under Robolectric. Each test fills a temp folder with pseudo-random
 * files, publishes it as a share on a drive stub, and pastes the link and extraction code into
 * Kdl.share. It then polls the file list until the expected rows appear, ticks rows and presses
 * 下载. After that it waits on TaskStore until the tasks are DONE and compares their bytes with the
 * source files. Other tests cover the wrong-code toast, the diagnose dialog's range probes, going
 * back while a folder page is still loading, and shared text that holds no link.
 */
package com.mitato.downloader

import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.mitato.downloader.Kdl.row
import com.mitato.downloader.Kdl.rows
import com.mitato.downloader.Kdl.until
import com.mitato.downloader.engine.DownloadService
import com.mitato.downloader.engine.TaskStatus
import com.mitato.downloader.engine.TaskStore
import com.mitato.downloader.ui.FileListActivity
import com.mitato.downloader.ui.MainActivity
import com.mitato.downloader.ui.TaskListActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast
import com.mitato.downloader.core.PanKind
import com.mitato.downloader.data.AccountStore
import stubs.AliyunStub
import stubs.XunleiStub
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UcproStub
import support.Jobs

@RunWith(RobolectricTestRunner::class)
class ShareDownloadTest {
    /**
     * Several tests count or scan every entry in TaskStore.all(), so each test relies on the state
     * Kdl.reset leaves behind.
     */
    @After fun tearDown() = Kdl.reset()

    private fun open(link: String, code: String): FileListActivity = Kdl.share("$link 提取码 $code")

    @Test fun quarkShareListEnterBackTickTwoDownload() {
        val dir = Jobs.folder("quark")
        // The sizes differ (300,000 and 70,000 bytes), and Jobs.file seeds each file's contents by
        // its path, so a swapped or truncated download fails the byte comparison below.
        val a = Jobs.file(dir, "a.bin", 300_000); val b = Jobs.file(dir, "b.bin", 70_000)
        // Lives only in the sub folder and is never ticked, so it must not turn into a task.
        Jobs.file(dir, "sub/c.bin", 1000)
        UcproStub.quark().share("q1share", "ab12", dir)
        // The link follows leading words, so the parser has to pick the URL out of the surrounding
        // text.
        val act = open("分享给你 https://pan.quark.cn/s/q1share", "ab12")
        val rv = act.findViewById<RecyclerView>(R.id.rvFiles)
        // The expected order puts the folder ahead of the files.
        until("share root") { rows(rv) == listOf("sub", "a.bin", "b.bin") }
        row(rv, "sub").performClick()
        until("sub folder") { rows(rv) == listOf("c.bin") }
        // Back inside a sub folder returns the list to the share root instead of leaving the
        // activity.
        act.onBackPressed()
        until("back at root") { rows(rv) == listOf("sub", "a.bin", "b.bin") }
        row(rv, "a.bin").performClick(); row(rv, "b.bin").performClick()
        act.findViewById<Button>(R.id.btnDownload).performClick()
        val tasks = Kdl.started(TaskListActivity::class.java)
        until("both done") { TaskStore.all().size == 2 && TaskStore.all().all { it.status == TaskStatus.DONE } }
        // zip pairs the tasks in TaskStore order with [a, b], so this also requires the tasks to
        // be stored in the order they were ticked; a DONE task must have its file set.
        for ((t, f) in TaskStore.all().zip(listOf(a, b))) assertArrayEquals(f.readBytes(), t.file!!.readBytes())
        assertEquals(DownloadService.CHANNEL_ID, Kdl.shown!!.channelId)
        val list = tasks.findViewById<RecyclerView>(R.id.rvTasks)
        assertEquals(listOf("a.bin", "b.bin"), rows(list))
    }

    @Test fun ucAliyunXunleiShareDownload() {
        val dir = Jobs.folder("kinds"); val f = Jobs.file(dir, "v.mp4", 120_000)
        UcproStub.uc().share("u1share", "cd34", dir)
        // The account's "rt-1" is the same credential stored by AccountStore.upsert below, which
        // is the refresh_token that AliyunStub's token/refresh looks up.
        AliyunStub().apply { share("a1share", "ef56", dir); account("rt-1", "阿里用户", Jobs.folder("al")) }
        val own = Jobs.folder("xl")
        // own is kept so the last check can see that the Xunlei account's own drive is empty
        // again.
        XunleiStub().apply { share("x1share", "gh78", dir); account("xl-1", "迅雷用户", own) }
        // Signed in to Aliyun and Xunlei as LoginActivity leaves it: refresh_token, cookie credential.
        AccountStore.upsert(Kdl.app, PanKind.ALIYUN, "rt-1")
        AccountStore.upsert(Kdl.app, PanKind.XUNLEI, "xlly_s=xl-1||||")
        for ((link, kind) in listOf("https://drive.uc.cn/s/u1share 提取码 cd34" to PanKind.UC,
                "https://www.alipan.com/s/a1share 提取码 ef56" to PanKind.ALIYUN,
                "https://pan.xunlei.com/s/x1share 提取码 gh78" to PanKind.XUNLEI)) {
            // Each pass opens a new FileListActivity; the list's context is cast back to it below
            // to reach its download button.
            val rv = Kdl.share(link).findViewById<RecyclerView>(R.id.rvFiles)
            until("$kind listed") { rows(rv) == listOf("v.mp4") }
            row(rv, "v.mp4").performClick()
            (rv.context as FileListActivity).findViewById<Button>(R.id.btnDownload).performClick()
            Kdl.started(TaskListActivity::class.java)
            // Tasks from earlier passes stay in TaskStore, so the wait matches on this kind's
            // label instead of requiring every task to be done.
            until("$kind done") { TaskStore.all().any { it.kindLabel == kind.label && it.status == TaskStatus.DONE } }
            // first finds this kind's task because each pass adds exactly one task per label.
            assertArrayEquals(f.readBytes(), TaskStore.all().first { it.kindLabel == kind.label }.file!!.readBytes())
        }
        // The copy Xunlei restored into the own drive for the download is deleted afterwards.
        until("copy deleted") { own.list()!!.isEmpty() }
    }

    @Test fun wrongCodeIsRefused() {
        val dir = Jobs.folder("wrong"); Jobs.file(dir, "a.bin", 10)
        UcproStub.quark().share("w1share", "ab12", dir)
        // zz99 differs from the ab12 the share was made with, so the share must be refused.
        open("https://pan.quark.cn/s/w1share", "zz99")
        until("refused") { ShadowToast.getTextOfLatestToast() == "提取码错误" }
    }

    @Test fun diagnoseShowsRangeProbes() {
        val dir = Jobs.folder("diag"); Jobs.file(dir, "big.bin", 300_000)
        UcproStub.quark().share("d1share", "", dir)
        val act = open("https://pan.quark.cn/s/d1share", "")
        val rv = act.findViewById<RecyclerView>(R.id.rvFiles)
        until("listed") { rows(rv) == listOf("big.bin") }
        row(rv, "big.bin").performClick()
        act.findViewById<Button>(R.id.btnDiag).performClick()
        // Waits for the report to reach the 分片3 line, so that every earlier probe line is present
        // before the asserts.
        until("report") { Kdl.dialogText().contains("分片3") }
        // Probe A asks for the first 1024 bytes: a 206 partial reply for bytes 0-1023 of the
        // 300,000-byte file.
        assertTrue(Kdl.dialogText().contains("[A 完整头 + Cookie] HTTP 206  len=1024  cr=bytes 0-1023/300000"))
        // The range 196608-262143 is the 65,536-byte slice starting at 3 × 65536, so slices are
        // counted from 0.
        assertTrue(Kdl.dialogText().contains("分片3：HTTP 206  len=65536  cr=bytes 196608-262143/300000"))
    }

    @Test fun backWhileFolderPagesLoadKeepsParentList() {
        val dir = Jobs.folder("paged"); Jobs.file(dir, "a.bin", 10)
        // Writes 51 files, f00 to f50, so the sub folder cannot be listed in one page.
        for (i in 0..50) Jobs.file(dir, "sub/f%02d.bin".format(i), 10)
        UcproStub.quark().share("p1share", "", dir)
        // Page 2 of sub (its 51st file) is held until the parent is listed again.
        Kdl.Hold("drive-pc.quark.cn") { "_page=2&" in it && "pdir_fid=0&" !in it }.use { hold ->
            val act = open("https://pan.quark.cn/s/p1share", "")
            val rv = act.findViewById<RecyclerView>(R.id.rvFiles)
            until("root") { rows(rv) == listOf("sub", "a.bin") }
            row(rv, "sub").performClick()
            // A count of one means the sub folder's first page has arrived and its second request
            // is waiting in the hold.
            until("sub's page 2 asked") { hold.asked.get() == 1 }
            // Goes back while sub's page 2 is still outstanding.
            act.onBackPressed()
            until("root again") { rows(rv) == listOf("sub", "a.bin") }
            // Lets the stale page-2 reply go through; the assert then requires that the root rows
            // are still the ones shown.
            hold.release()
            assertEquals(listOf("sub", "a.bin"), rows(rv))
        }
    }

    @Test fun sharedTextWithoutLinkIsRefused() {
        // The first share fills etLink with the link; ctl.newIntent then delivers a second share
        // to the same activity.
        val ctl = Kdl.build(MainActivity::class.java, Kdl.send("https://pan.quark.cn/s/first")); val main = ctl.get()
        assertEquals("https://pan.quark.cn/s/first", main.findViewById<EditText>(R.id.etLink).text.toString())
        ctl.newIntent(Kdl.send("今晚吃什么"))
        // Text with no link still replaces the field; it is refused only when 解析 is pressed.
        assertEquals("今晚吃什么", main.findViewById<EditText>(R.id.etLink).text.toString())
        main.findViewById<Button>(R.id.btnParse).performClick()
        assertEquals("没识别到分享链接，请把整段链接或口令粘进来", ShadowToast.getTextOfLatestToast())
    }
}
