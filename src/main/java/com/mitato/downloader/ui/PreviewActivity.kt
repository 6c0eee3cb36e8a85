/*
 * Shows an in-app preview of an image, video or audio item whose name, URL, type, optional local
 * path and request headers arrive as intent extras written by start. Images are read from an
 * existing local file or fetched with OkHttp on a background thread, decoded downsampled and
 * posted back to the UI thread. Video and audio share one MediaPlayer built in prepare: audio
 * prepares at once, while video waits for the SurfaceView callback to supply a holder. The play
 * button toggles that player, onPause pauses it and onDestroy releases it.
 */
package com.mitato.downloader.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.mitato.downloader.R

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 站内预览：图片、视频、音频。
 *
 *  · 图片：有本地文件就读本地的，否则后台 OkHttp 拉字节 → BitmapFactory 抽样解码（最长边不超过 2048），不把整张原图全解到内存。
 *  · 视频/音频：MediaPlayer 播放，有本地文件就播本地的，否则边下边播；用按钮暂停/继续。
 *
 * 直链会过期，过了就拉不动；失败会在状态条说，并提示重进一次试试。
 */
class PreviewActivity : AppCompatActivity() {

  private lateinit var iv: ImageView
  private lateinit var sv: SurfaceView
  private lateinit var tvStatus: TextView
  private lateinit var btnPlay: Button

  /**
   * Created in prepare and released and cleared in onDestroy; toggle and the listeners use the
   * local reference captured in prepare.
   */
  private var player: MediaPlayer? = null
  private var surfaceReady = false
  /**
   * Set before the player is built, so prepare runs at most once per activity, even when setup
   * throws; a surface created again is only attached to the player.
   */
  private var prepared = false
  /** Set when the player has finished preparing; until then the play button does nothing. */
  private var ready = false

  private var url = ""
  private var name = ""
  private var type = "image"
  private var localPath = ""
  /**
   * Header pairs sent with the image request and passed to MediaPlayer for streamed URLs.
   */
  private var headers: HashMap<String, String> = HashMap()

  private val http = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_preview)
    iv = findViewById(R.id.ivPreview)
    sv = findViewById(R.id.svPreview)
    tvStatus = findViewById(R.id.tvStatus)
    btnPlay = findViewById(R.id.btnPlay)

    name = intent.getStringExtra("name").orEmpty()
    url = intent.getStringExtra("url").orEmpty()
    type = intent.getStringExtra("type") ?: "image"
    localPath = intent.getStringExtra("local").orEmpty()

    // Reads the map back from the "arg" bundle that start writes; a missing bundle or value of
    // another type falls back to an empty map.
    @Suppress("UNCHECKED_CAST")
    headers = (intent.getBundleExtra("arg")?.getSerializable("headers") as? HashMap<String, String>)
      ?: HashMap()

    supportActionBar?.title = name
    supportActionBar?.subtitle = "预览"

    // A local path alone is enough here, because loadImage and prepare use an existing local file
    // without the URL.
    if (url.isBlank() && localPath.isBlank()) { toast("没有可用的预览地址"); finish(); return }

    when (type) {
      "image" -> loadImage()
      "video" -> playVideo()
      "audio" -> playAudio()
      else -> { toast("这种文件不支持预览，请直接下载"); finish() }
    }
  }

  // ─── 图片 ─────────────────────────────────────────────────────────
  private fun loadImage() {
    iv.visibility = View.VISIBLE
    tvStatus.text = "正在加载图片…"
    Thread {
      try {
        // A local file that still exists wins over the URL, as in prepare.
        val local = File(localPath)
        val bytes = if (localPath.isNotBlank() && local.exists()) {
          if (local.length() > MAX_IMAGE_BYTES) throw IllegalStateException("图片太大，请下载后查看")
          local.readBytes()
        } else {
          val rb = Request.Builder().url(url)
          headers.forEach { (k, v) -> if (k.isNotBlank() && v.isNotBlank()) rb.header(k, v) }
          // use closes the response even when a status or size check throws.
          http.newCall(rb.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            // Unknown length comes back as -1, which passes the size check, and the body is then
            // read up to the same ceiling.
            val len = resp.body?.contentLength() ?: -1L
            if (len > MAX_IMAGE_BYTES) throw IllegalStateException("图片太大，请下载后查看")
            resp.body?.source()?.let {
              if (it.request(MAX_IMAGE_BYTES + 1)) throw IllegalStateException("图片太大，请下载后查看")
              it.readByteArray()
            } ?: ByteArray(0)
          }
        }
        // 只读头，按最长边不超过 2048 抽样，省内存
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth/outHeight are filled and no pixels are allocated;
        // unreadable data leaves them at -1, giving sample 1 and a null bitmap on the second
        // decode.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
        val sample = sampleSize(opt.outWidth, opt.outHeight)
        val bmp: Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
          BitmapFactory.Options().apply { inSampleSize = sample })
        runOnUiThread {
          if (bmp == null) {
            tvStatus.text = "图片解码失败"
          } else {
            iv.setImageBitmap(bmp)
            // Shows the source dimensions from the bounds pass, not the downsampled size.
            tvStatus.text = "$name   ${opt.outWidth}×${opt.outHeight}"
          }
        }
      } catch (e: Exception) {
        runOnUiThread {
          tvStatus.text = "加载失败：${e.message ?: "未知错误"}"
          toast("加载失败，可能是直链过期了，重进一次试试")
        }
      }
    }.start()
  }

  /**
   * Doubles the factor until the longer side fits within 2048; e.g. 5000×3000: 5000→2500→1250, so
   * s=4 and the bitmap decodes near 1250×750.
   */
  private fun sampleSize(w: Int, h: Int): Int {
    val maxDim = maxOf(w, h)
    var s = 1
    while (maxDim / s > 2048) s *= 2
    return s
  }

  // ─── 视频 / 音频 ───────────────────────────────────────────────────
  private fun playVideo() {
    sv.visibility = View.VISIBLE
    btnPlay.visibility = View.VISIBLE
    tvStatus.text = "正在缓冲…"

    sv.holder.addCallback(object : SurfaceHolder.Callback {
      // Preparation starts only here, once a holder exists to attach as the display.
      override fun surfaceCreated(h: SurfaceHolder) { surfaceReady = true; prepare(h) }
      override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {}
      override fun surfaceDestroyed(h: SurfaceHolder) { surfaceReady = false }
    })
  }

  private fun playAudio() {
    btnPlay.visibility = View.VISIBLE
    tvStatus.text = "正在缓冲音频…"
    prepare(null)
  }

  private fun prepare(holder: SurfaceHolder?) {
    if (prepared) { holder?.let { player?.setDisplay(it) }; return }
    // 视频要等 Surface 建好才能准备
    if (holder == null && type == "video") return
    prepared = true
    try {
      val mp = MediaPlayer()
      player = mp
      mp.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
          .build()
      )
      holder?.let { mp.setDisplay(it) }
      // A local file that still exists wins over the URL; otherwise the URL is streamed with the
      // same headers.
      if (localPath.isNotBlank() && File(localPath).exists()) {
        mp.setDataSource(localPath)
        supportActionBar?.subtitle = "本地文件"
      } else {
        mp.setDataSource(this@PreviewActivity, Uri.parse(url), headers)
        supportActionBar?.subtitle = "边下边播"
      }

      // Playback begins automatically as soon as async preparation finishes.
      mp.setOnPreparedListener {
        ready = true
        it.start()
        btnPlay.text = "暂停"
        tvStatus.text = "$name   ${formatDuration(it.duration)}"
      }
      mp.setOnCompletionListener {
        btnPlay.text = "重新播放"
        tvStatus.text = "播放结束 · $name"
      }
      mp.setOnErrorListener { _, what, extra ->
        tvStatus.text = "播放失败（$what/$extra），可以下载后本地看"
        // Returning true tells MediaPlayer the error was handled, so it does not go on to the
        // completion listener and overwrite this text.
        true
      }
      mp.prepareAsync()

      // The button is wired only after setup succeeds, so it does nothing if setup threw.
      btnPlay.setOnClickListener { toggle(mp) }
    } catch (e: Exception) {
      tvStatus.text = "播放失败：${e.message ?: "未知错误"}"
    }
  }

  private fun toggle(mp: MediaPlayer) {
    // While buffering, the prepared listener starts playback itself.
    if (!ready) return
    try {
      if (mp.isPlaying) { mp.pause(); btnPlay.text = "继续播放" }
      else {
        // Within 200 ms of the end counts as finished, so the next tap restarts from 0 instead of
        // resuming at the end.
        if (prepared && mp.currentPosition >= mp.duration - 200) mp.seekTo(0)
        mp.start(); btnPlay.text = "暂停"
      }
    } catch (e: Exception) { toast("播放控制失败：${e.message.orEmpty()}") }
  }

  private fun formatDuration(ms: Int): String {
    val s = ms / 1000
    // e.g. 125000 ms → 125 s → "2:05"; minutes are not wrapped into hours.
    return "%d:%02d".format(s / 60, s % 60)
  }

  override fun onPause() {
    super.onPause()
    // runCatching covers isPlaying throwing when the player is in an invalid state.
    runCatching { player?.let { if (it.isPlaying) it.pause() } }
    btnPlay.text = "继续播放"
  }

  override fun onDestroy() {
    // A stop that throws (player still preparing or in error) does not skip release; the field is
    // cleared either way.
    runCatching { player?.stop() }; player?.release()
    player = null
    super.onDestroy()
  }

  private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

  companion object {
    // 40 MiB ceiling checked against the declared Content-Length and the bytes read.
    private const val MAX_IMAGE_BYTES = 40L * 1024 * 1024

    fun start(
      ctx: Context,
      name: String,
      url: String,
      headers: Map<String, String>,
      type: String,
      localPath: String = ""
    ) {
      // Headers are copied into a HashMap so they can go into the bundle as a Serializable under
      // the key onCreate reads back.
      ctx.startActivity(
        Intent(ctx, PreviewActivity::class.java)
          .putExtra("name", name)
          .putExtra("url", url)
          .putExtra("type", type)
          .putExtra("local", localPath)
          .putExtra("arg", Bundle().apply { putSerializable("headers", HashMap(headers)) })
      )
    }
  }
}
