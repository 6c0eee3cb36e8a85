/*
 * Runs once per process at startup, in a fixed order: XCrash.install first, then the night mode
 * picked from Prefs.theme, then TaskStore.attach followed by TaskStore.restore, and last
 * XCleanup.retry, each given the application as its context.
 */
package com.mitato.downloader

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.mitato.downloader.data.Prefs
import com.mitato.downloader.engine.TaskStore
import com.mitato.patch.XCleanup
import com.garnevik.app.XCrash

/**
 * 应用入口。
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()

        XCrash.install(this)

        // 夜间模式：按 Prefs.theme 的设置，1 为日间，2 为夜间，其余跟随系统
        AppCompatDelegate.setDefaultNightMode(
            when (Prefs.theme(this)) {
                1 -> AppCompatDelegate.MODE_NIGHT_NO
                2 -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )

        // 挂上任务存储并恢复上次的任务
        TaskStore.attach(this)
        TaskStore.restore(this)

        XCleanup.retry(this)
    }
}
