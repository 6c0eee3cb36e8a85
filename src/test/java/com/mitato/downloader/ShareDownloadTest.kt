package com.mitato.downloader

import android.app.Application
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.mitato.downloader.Kdl.row
import com.mitato.downloader.Kdl.rows
import com.mitato.downloader.Kdl.until
import com.mitato.downloader.core.ShareUrlParser
import com.mitato.downloader.engine.DownloadService
import com.mitato.downloader.engine.TaskStatus
import com.mitato.downloader.engine.TaskStore
import com.mitato.downloader.ui.FileListActivity
import com.mitato.downloader.ui.TaskListActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UcproStub
import support.Jobs

// The application is android.app.Application until App.kt compiles (it needs XCrash).
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareDownloadTest {
    @After fun tearDown() = Kdl.reset()

    /** As ui.MainActivity.doParse: the link field and code field joined, parsed, FileListActivity.start. */
    private fun open(link: String, code: String): FileListActivity {
        FileListActivity.start(Kdl.host(), ShareUrlParser.parse("$link 提取码 $code")!!)
        return Kdl.started(FileListActivity::class.java)
    }

    @Test fun quarkShareListEnterBackTickTwoDownload() {
        val dir = Jobs.folder("quark")
        val a = Jobs.file(dir, "a.bin", 300_000); val b = Jobs.file(dir, "b.bin", 70_000)
        Jobs.file(dir, "sub/c.bin", 1000)
        UcproStub.quark().share("q1share", "ab12", dir)
        val act = open("分享给你 https://pan.quark.cn/s/q1share", "ab12")
        val rv = act.findViewById<RecyclerView>(R.id.rvFiles)
        until("share root") { rows(rv) == listOf("sub", "a.bin", "b.bin") }
        row(rv, "sub").performClick()
        until("sub folder") { rows(rv) == listOf("c.bin") }
        act.onBackPressed()
        until("back at root") { rows(rv) == listOf("sub", "a.bin", "b.bin") }
        row(rv, "a.bin").performClick(); row(rv, "b.bin").performClick()
        act.findViewById<Button>(R.id.btnDownload).performClick()
        val tasks = Kdl.started(TaskListActivity::class.java)
        until("both done") { TaskStore.all().size == 2 && TaskStore.all().all { it.status == TaskStatus.DONE } }
        for ((t, f) in TaskStore.all().zip(listOf(a, b))) assertArrayEquals(f.readBytes(), t.file!!.readBytes())
        assertEquals(DownloadService.CHANNEL_ID, Kdl.shown!!.channelId)
        val list = tasks.findViewById<RecyclerView>(R.id.rvTasks)
        assertEquals(listOf("a.bin", "b.bin"), rows(list))
    }
}
