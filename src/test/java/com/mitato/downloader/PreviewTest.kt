/*
 * Checks the preview screen's playback through Robolectric's MediaPlayer shadow. Local video and
 * audio must start playing with their duration shown, and a recreated surface must be handed to
 * the player. A mid-stream error must stay on screen, and a play tap made while the player is
 * still preparing must not disturb it. Each test registers media info for a local file's path,
 * which gives the shadow player its duration, preparation delay and errors. The screen is then
 * opened through PreviewActivity.start from a blank host activity.
 */
package com.mitato.downloader

import android.view.SurfaceView
import android.media.MediaPlayer
import android.view.SurfaceHolder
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
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import support.Jobs

@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    @After fun tearDown() = Kdl.reset()

    /**
     * Every test here passes an empty url and puts the file path in local; a Referer header goes
     * along with the request.
     */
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
                // The fake holder does not call its callbacks by itself, so the test tells each
                // registered callback that the surface exists; the audio case skips this step.
                val holder = shadowOf(a.findViewById<SurfaceView>(R.id.svPreview)).fakeSurfaceHolder
                holder.callbacks.forEach { it.surfaceCreated(holder) }
            }
            // The MediaInfo duration of 65,000 ms shows as 1:05 (65 s is 1 min 5 s), after the
            // name and three spaces.
            Jobs.until("$name playing") { a.findViewById<TextView>(R.id.tvStatus).text.toString() == "$name   1:05" }
            assertEquals("暂停", a.findViewById<Button>(R.id.btnPlay).text.toString())
        }
    }

    @Test fun newSurfaceIsAttachedAndStreamErrorStaysShown() {
        val f = Jobs.file(Jobs.folder("media"), "v.mp4", 1000)
        // Fails 1 s into playback, as a stream that breaks off.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath),
            ShadowMediaPlayer.MediaInfo(65_000, 0).apply { scheduleErrorAtOffset(1_000, 1, -1004) })
        var mp: MediaPlayer? = null
        // Captures the player the screen creates, so its surface holder can be read afterwards.
        ShadowMediaPlayer.setCreateListener { p, _ -> mp = p }
        val a = open("v.mp4", "", "video", f.absolutePath)
        val holder = shadowOf(a.findViewById<SurfaceView>(R.id.svPreview)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val status = a.findViewById<TextView>(R.id.tvStatus)
        Jobs.until("playing") { status.text.toString() == "v.mp4   1:05" }
        // Left and come back: the old surface goes, a new one comes.
        val again = ShadowSurfaceView.FakeSurfaceHolder()
        holder.callbacks.forEach { it.surfaceDestroyed(holder); it.surfaceCreated(again) }
        // The player's own mSurfaceHolder must be the new holder, which shows the screen attached
        // the surface again on surfaceCreated.
        assertEquals(again, ReflectionHelpers.getField<SurfaceHolder>(mp, "mSurfaceHolder"))
        // The error scheduled at 1,000 ms, with what 1 and extra -1004, must show both codes in
        // the status text.
        Jobs.until("failed", Duration.ofMillis(200)) { status.text.toString() == "播放失败（1/-1004），可以下载后本地看" }
    }

    @Test fun playTappedWhileBufferingLeavesThePlayerAlone() {
        val f = Jobs.file(Jobs.folder("media"), "s.mp3", 1000)
        // The second MediaInfo value, 500, is the preparation delay in ms, so the player is still
        // preparing when play is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), ShadowMediaPlayer.MediaInfo(65_000, 500))
        // Calls a device refuses in the player's state put it in its error state, as on a device.
        ShadowMediaPlayer.setCreateListener { _, s -> s.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        val a = open("s.mp3", "", "audio", f.absolutePath)
        val status = a.findViewById<TextView>(R.id.tvStatus)
        a.findViewById<Button>(R.id.btnPlay).performClick()
        Jobs.until("tap taken") { true }
        // Right after the tap the status still reads the buffering text; a start call in a state
        // the player refuses would have moved the emulating player into its error state, and it
        // would never reach 1:05.
        assertEquals("正在缓冲音频…", status.text.toString())
        Jobs.until("playing", Duration.ofMillis(100)) { status.text.toString() == "s.mp3   1:05" }
    }
}
