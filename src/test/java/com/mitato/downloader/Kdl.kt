package com.mitato.downloader

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.widget.ListView
import org.robolectric.shadows.ShadowDialog
import android.app.Notification
import android.content.Intent
import android.view.View
import android.widget.Button
import com.mitato.downloader.ui.FileListActivity
import com.mitato.downloader.ui.MainActivity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import com.mitato.downloader.engine.DownloadService
import com.mitato.downloader.engine.TaskStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import support.Jobs

/** What the downloader's job tests share: screens started as the app starts them, the service run. */
object Kdl {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** An activity to start screens from. */
    fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The downloader's entry screen, opened by sharing text to the app. */
    fun main(text: String = ""): MainActivity {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        return build(MainActivity::class.java, send(text)).get()
    }

    fun send(text: String): Intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    /** Shares the text to the app and taps 解析: the file list it opens. */
    fun share(text: String): FileListActivity {
        main(text).findViewById<Button>(R.id.btnParse).performClick()
        return started(FileListActivity::class.java)
    }

    /** Builds the activity that the app last started (the intent it sent). */
    fun <T : Activity> started(cls: Class<T>): T = startedCtl(cls).get()

    /** The next intent the app starts an activity with. */
    fun next(): Intent {
        until("an activity started") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    fun <T : Activity> startedCtl(cls: Class<T>): ActivityController<T> {
        val i = next()
        check(i.component?.className == cls.name) { "started ${i.component}" }
        return build(cls, i)
    }

    private val screens = mutableListOf<ActivityController<*>>()

    /** Builds and shows a screen; reset destroys it, so a later theme change recreates no stale one. */
    fun <T : Activity> build(cls: Class<T>, i: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, i).setup().also { screens.add(it) }

    private var service: ServiceController<DownloadService>? = null
    /** The last foreground notification the service put up. */
    var shown: Notification? = null

    /** Hands every intent the app sent to DownloadService to one running service, as the system does. */
    fun runService(): DownloadService {
        val ctl = service ?: Robolectric.buildService(DownloadService::class.java).create().also { service = it }
        var n = 0
        while (true) {
            val i: Intent = shadowOf(app).nextStartedService ?: break
            if (i.component?.className == DownloadService::class.java.name) ctl.withIntent(i).startCommand(0, ++n)
            shadowOf(ctl.get()).lastForegroundNotification?.let { shown = it }
        }
        return ctl.get()
    }

    fun reset() {
        service?.destroy(); service = null; shown = null
        screens.forEach { runCatching { it.pause().stop().destroy() } }; screens.clear()
        TaskStore.all().forEach { TaskStore.remove(it.id) }
    }

    fun rows(rv: RecyclerView): List<String> {
        rv.measure(0, 0); rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    fun row(rv: RecyclerView, name: String): View {
        val i = rows(rv).indexOf(name)
        check(i >= 0) { "no row $name in ${rows(rv)}" }
        return rv.getChildAt(i)
    }

    fun until(what: String, cond: () -> Boolean) = Jobs.until(what) { runService(); cond() }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog() ?: error("no dialog")

    /** Every text the latest dialog shows, one per line ("" with no dialog). */
    fun dialogText(): String = ShadowDialog.getLatestDialog()?.window?.decorView?.let { d ->
        Jobs.all(d).filterIsInstance<TextView>().joinToString("\n") { it.text }
    }.orEmpty()

    /** Taps what the latest dialog shows with this label: a list item, a button or a row. */
    fun tap(label: String, long: Boolean = false) {
        val all = Jobs.all(dialog().window!!.decorView)
        val list = all.filterIsInstance<ListView>().firstOrNull { l ->
            (0 until l.adapter.count).any { l.adapter.getItem(it).toString() == label } }
        if (list != null) {
            val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
            list.performItemClick(null, i, i.toLong())
        } else {
            val v = all.filterIsInstance<TextView>().first { it.text.toString() == label && it.isShown }
            if (long) v.performLongClick() else v.performClick()
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Holds host's answers to the paths that match until release; close puts the stand-in back. */
    class Hold(private val host: String, private val match: (String) -> Boolean) : AutoCloseable {
        @Suppress("UNCHECKED_CAST")
        private val hosts = System.getProperties()["stubs.hosts"] as MutableMap<String, HttpHandler>
        private val api = hosts.getValue(host)
        private val gate = CountDownLatch(1)
        val asked = AtomicInteger(); private val served = AtomicInteger()
        init { hosts[host] = HttpHandler { ex ->
            val m = match(ex.requestURI.toString()); if (m) { asked.incrementAndGet(); gate.await() }
            api.handle(ex); if (m) served.incrementAndGet() } }

        /** Lets the held answers go, and gives the app half a second to take them in. */
        fun release() {
            gate.countDown(); Kdl.until("held answered") { served.get() == asked.get() }
            Thread.sleep(500); Kdl.until("taken in") { true }
        }
        override fun close() { gate.countDown(); hosts[host] = api }
    }
}
