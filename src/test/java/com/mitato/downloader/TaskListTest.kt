/*
 * Tests the download task list. The helper download shares files on the Quark stub, ticks them all
 * and returns the TaskListActivity that the download opens, together with the source files. Tests
 * then press the row buttons and poll the statuses in TaskStore. Other tests restore tasks through
 * TaskHistory and an App.onCreate restart, enqueue a direct link straight into DownloadService,
 * and hold a history save open to add a task while it runs. DlHost.rate is static, so tearDown
 * sets it back to 0 alongside Kdl.reset.
 */
package com.mitato.downloader

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.mitato.downloader.Kdl.row
import com.mitato.downloader.Kdl.rows
import com.mitato.downloader.Kdl.until
import com.mitato.downloader.core.FileEntry
import com.mitato.downloader.engine.DownloadService
import com.mitato.downloader.engine.DownloadTask
import com.mitato.downloader.engine.TaskHistory
import com.mitato.downloader.engine.TaskStatus
import com.mitato.downloader.engine.TaskStore
import com.mitato.downloader.ui.TaskListActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.DlHost
import stubs.StubServer
import stubs.UcproStub
import support.Jobs

@RunWith(RobolectricTestRunner::class)
class TaskListTest {
    @After fun tearDown() { DlHost.rate = 0; Kdl.reset() }

    /** Shares files of these sizes on Quark, ticks them all, 下载: the task list the app opens. */
    private fun download(vararg sizes: Int): Pair<TaskListActivity, List<File>> {
        val dir = Jobs.folder("tasks")
        val files = sizes.mapIndexed { i, n -> Jobs.file(dir, "f$i.bin", n) }
        // The share id comes from nanoTime, so repeated calls never reuse a share id.
        val id = "t" + System.nanoTime()
        UcproStub.quark().share(id, "", dir)
        val fl = Kdl.share("https://pan.quark.cn/s/$id")
        val rv = fl.findViewById<RecyclerView>(R.id.rvFiles)
        // Waits on the row count alone, because the rows are found by file name right after.
        until("share listed") { rows(rv).size == files.size }
        files.forEach { row(rv, it.name).performClick() }
        fl.findViewById<Button>(R.id.btnDownload).performClick()
        return Kdl.started(TaskListActivity::class.java) to files
    }

    /**
     * Throws when no task has that name yet, so call it only after the task exists or inside
     * until.
     */
    private fun task(name: String) = TaskStore.all().first { it.name == name }
    private fun button(list: TaskListActivity, name: String, id: Int): Button =
        row(list.findViewById(R.id.rvTasks), name).findViewById(id)

    @Test fun pauseResumeCancel() {
        // A 1,500,000-byte file is paired with a rate limit, so f0 is still running when the pause
        // is pressed.
        DlHost.rate = 600_000
        val (list, files) = download(1_500_000, 100_000)
        until("f0 running") { task("f0.bin").status == TaskStatus.RUNNING && task("f0.bin").downloaded > 0 }
        // Secondary on an unfinished task cancels it; on a DONE task the same button opens the
        // file.
        button(list, "f1.bin", R.id.btnSecondary).performClick()
        until("f1 canceled") { task("f1.bin").status == TaskStatus.CANCELED }
        button(list, "f0.bin", R.id.btnPrimary).performClick()
        until("f0 paused") { task("f0.bin").status == TaskStatus.PAUSED }
        // The user waits until the paused download's connections have wound down.
        var last = -1L; var since = 0L
        // since holds the time of the last change in downloaded; the wait ends once no byte has
        // arrived for over 1.5 s.
        until("f0 stopped") {
            if (task("f0.bin").downloaded != last) { last = task("f0.bin").downloaded; since = System.currentTimeMillis() }
            System.currentTimeMillis() - since > 1500
        }
        // The pause stopped the download short of the full 1,500,000 bytes.
        assertTrue(task("f0.bin").downloaded < files[0].length())
        DlHost.rate = 0
        // Primary now resumes the paused task, and its bytes must still match the source
        // afterwards.
        button(list, "f0.bin", R.id.btnPrimary).performClick()
        until("f0 done") { task("f0.bin").status == TaskStatus.DONE }
        assertArrayEquals(files[0].readBytes(), task("f0.bin").file!!.readBytes())
        // Resuming f0 must not bring the canceled f1 back.
        assertEquals(TaskStatus.CANCELED, task("f1.bin").status)
    }

    @Test fun saveToDownloadsOpenAndClearFinished() {
        val (list, files) = download(50_000)
        until("done") { task("f0.bin").status == TaskStatus.DONE }
        button(list, "f0.bin", R.id.btnPrimary).performClick()
        // The toast is "已保存到 " followed by a MediaStore content URI; the next line strips the
        // prefix to read that URI back.
        until("saved") { ShadowToast.getTextOfLatestToast().startsWith("已保存到 content://media/") }
        val saved = Uri.parse(ShadowToast.getTextOfLatestToast().removePrefix("已保存到 "))
        assertArrayEquals(files[0].readBytes(), Kdl.app.contentResolver.openInputStream(saved)!!.readBytes())
        button(list, "f0.bin", R.id.btnSecondary).performClick()
        // This is the ACTION_VIEW intent started by pressing Secondary on the finished task.
        val open = shadowOf(Kdl.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("com.garnevik.app.fileprovider", open.data!!.authority)
        assertArrayEquals(files[0].readBytes(), Kdl.app.contentResolver.openInputStream(open.data!!)!!.readBytes())
        list.findViewById<Button>(R.id.btnClear).performClick()
        until("cleared") { TaskStore.all().isEmpty() && list.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
    }

    @Test fun unfinishedTaskComesBackPausedAfterRestart() {
        // The last run saved a task while it ran; App.onCreate attaches and restores TaskStore.
        val t = DownloadTask("r1", "half.bin", "https://dl.example/d/x", emptyMap(), 1000, null, "夸克网盘")
        t.status = TaskStatus.RUNNING; t.downloaded = 400
        TaskHistory.save(Kdl.app, listOf(t))
        // Calling onCreate again on the same app runs the restore a new process would run.
        Kdl.app.onCreate()
        val list = Kdl.build(TaskListActivity::class.java).get()
        // A task saved as RUNNING comes back PAUSED, not running.
        assertEquals(TaskStatus.PAUSED, task("half.bin").status)
        val status = row(list.findViewById(R.id.rvTasks), "half.bin").findViewById<android.widget.TextView>(R.id.tvStatus)
        assertEquals("已暂停 · 40%  ·  ${FileEntry.humanSize(400)} / ${FileEntry.humanSize(1000)}", status.text.toString())
    }

    @Test fun unknownSizeDownloadOutlastsABusyProbe() {
        // The host is busy at first, so the one-byte size probe gets a short 503 page.
        val f = Jobs.file(Jobs.folder("busy"), "u.bin", 200_000); val calls = AtomicInteger()
        // getAndIncrement makes only the very first request, whichever it is, get the 503; every
        // later request gets the whole file.
        StubServer.register(StubServer.Handler { ex ->
            if (calls.getAndIncrement() == 0) StubServer.send(ex, 503, "text/plain", "busy") else StubServer.file(ex, f, "application/octet-stream")
        }, "dl.example/busy/")
        // Enqueued without the UI; the size is 0, which the test name calls unknown size.
        DownloadService.enqueue(Kdl.app, DownloadTask("u1", "u.bin", "https://dl.example/busy/u.bin", emptyMap(), 0, null, "直链"))
        until("done") { task("u.bin").status == TaskStatus.DONE }
        assertArrayEquals(f.readBytes(), task("u.bin").file!!.readBytes())
    }

    @Test fun taskAddedWhileHistorySavesIsSavedToo() {
        // The first task's headers hold the history save while it writes them, so the second
        // task comes while that save runs.
        val writing = CountDownLatch(1); val go = CountDownLatch(1)
        // The map's entries getter blocks the first time the history thread reads it: it counts
        // down writing, then waits for go. After that, writing is 0 and reads pass.
        val held = object : LinkedHashMap<String, String>() {
            override val entries get() = super.entries.also {
                if (Thread.currentThread().name == "gezi-task-history" && writing.count > 0) { writing.countDown(); go.await() }
            }
        }
        TaskStore.add(DownloadTask("h1", "a.bin", "https://dl.example/d/a", held, 10, null, "夸克网盘"))
        // A save that started before the first task came leaves it out; changes go on until one has it.
        until("first task being saved") { TaskStore.notifyChanged(); writing.count == 0L }
        // h2 arrives while that save is stuck inside h1's headers.
        TaskStore.add(DownloadTask("h2", "b.bin", "https://dl.example/d/b", emptyMap(), 10, null, "夸克网盘"))
        go.countDown()
        // Both ids must come back in order, so a save that includes h2 has to run after the
        // blocked one.
        until("both saved") { TaskHistory.restore(Kdl.app).map { it.id } == listOf("h1", "h2") }
    }
}
