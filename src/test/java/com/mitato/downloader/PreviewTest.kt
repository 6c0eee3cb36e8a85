package com.mitato.downloader

import android.view.SurfaceView
import android.widget.Button
import android.widget.TextView
import com.mitato.downloader.ui.PreviewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import support.Jobs

@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    @After fun tearDown() = Kdl.reset()

    private fun open(name: String, url: String, type: String, local: String = ""): PreviewActivity {
        PreviewActivity.start(Kdl.host(), name, url, mapOf("Referer" to "https://pan.quark.cn/"), type, local)
        return Kdl.started(PreviewActivity::class.java)
    }

    @Test fun localVideoAndAudioStartPlaying() {
        val dir = Jobs.folder("media")
        for ((name, type) in listOf("v.mp4" to "video", "s.mp3" to "audio")) {
            val f = Jobs.file(dir, name, 1000)
            // The media the system player finds at that path: 65 s long.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), ShadowMediaPlayer.MediaInfo(65_000, 0))
            val a = open(name, "", type, f.absolutePath)
            if (type == "video") {
                val holder = shadowOf(a.findViewById<SurfaceView>(R.id.svPreview)).fakeSurfaceHolder
                holder.callbacks.forEach { it.surfaceCreated(holder) }
            }
            Jobs.until("$name playing") { a.findViewById<TextView>(R.id.tvStatus).text.toString() == "$name   1:05" }
            assertEquals("暂停", a.findViewById<Button>(R.id.btnPlay).text.toString())
        }
    }
}
