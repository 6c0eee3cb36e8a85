package com.mitato.downloader

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mitato.downloader.engine.DownloadService
import com.mitato.downloader.engine.TaskStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import support.Jobs

/** What the downloader's job tests share: screens started as the app starts them, the service run. */
object Kdl {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** An activity to start screens from, as ui.MainActivity does. */
    fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Builds the activity that the app last started (the intent it sent). */
    fun <T : Activity> started(cls: Class<T>): T {
        until("${cls.simpleName} started") { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        check(i.component?.className == cls.name) { "started ${i.component}" }
        return Robolectric.buildActivity(cls, i).setup().get()
    }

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
}
