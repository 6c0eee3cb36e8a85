/*
 * Downloads one task into the app's external GeZi folder, writing to a .part file that is renamed
 * over the target when done. With a known size, the file is split into blocks that a fixed thread
 * pool claims through a shared atomic index. Each worker fetches its block with Range requests on
 * a link chosen by LinkPool and writes at absolute offsets. One LongArray of per-block done counts
 * is shared by the workers, by a once-a-second saver writing the .meta file, and by resume. A
 * watchdog reads Track samples to set deathFloor, which fetchBlock uses to drop slow connections,
 * and expired-link statuses go through refresh, which serializes and rate-limits new link fetches.
 */
package com.mitato.downloader.engine

import android.content.Context
import com.mitato.downloader.core.PanKind
import com.mitato.downloader.net.AliyunClient
import com.mitato.downloader.net.PanApi
import com.mitato.downloader.net.UcproClient
import com.mitato.downloader.net.XunleiClient
import com.mitato.patch.XAudit
import com.mitato.patch.XMeta
import com.mitato.patch.XThreads
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * 分块多线程下载器：把文件切成固定大小的块，线程池中的工作线程动态领取块。
 *   - 进度摘要每秒落盘，支持断点续传。
 *   - 401/403/410/412 → 重取直链；412 首次先去掉 Cookie 重试。
 *   - 单块速度低于底线时断开重连。
 *   - 块数上限 MAX_BLOCKS，超大文件自动放大块尺寸。
 *   - 多直链混下：链池按已下载量加权调度。
 */
class MultiPartDownloader(
    private val ctx: Context,
    private val threads: Int
) {
    /**
     * Shared by every worker and by probeSize. It speaks HTTP/1.1 only, so each block request has
     * its own connection, and up to 512 idle connections are kept for 20 seconds for reuse by
     * later blocks.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dispatcher(Dispatcher().apply {
            maxRequests = 2048
            maxRequestsPerHost = 2048
        })
        .connectionPool(ConnectionPool(512, 20, TimeUnit.SECONDS))
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Time of the last successful link refresh. It is read and written under refreshLock, so
     * workers hitting expired links together cause at most one fetch per 2 seconds.
     */
    @Volatile private var lastRefreshAt: Long = 0L
    private val refreshLock = Any()

    /** 慢块判定的速度底线（B/s），由看门狗调整。 */
    @Volatile internal var deathFloor: Long = FLOOR_DEFAULT

    /**
     * Returns the GeZi subfolder of the app-specific external files directory, creating it if
     * absent.
     */
    fun downloadDir(): File {
        val dir = File(ctx.getExternalFilesDir(null), "GeZi")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Uses block mode when the task or probeSize gives a positive size, otherwise single-stream
     * mode. If block mode fails with an IOException about ranges, the part and meta files are
     * discarded and the download restarts as one stream from zero.
     */
    suspend fun download(
        task: DownloadTask,
        shouldRun: () -> Boolean,
        onTick: () -> Unit
    ): File = withContext(Dispatchers.IO) {
        val dir = downloadDir()
        // Part and meta are named after the chosen target, so an unfinished earlier run under the
        // same name is found again and resumed.
        val target = uniqueTarget(dir, task.name)
        val part = File(dir, target.name + ".part")
        val meta = File(dir, target.name + ".meta")

        val total = if (task.totalSize > 0) task.totalSize else probeSize(task)

        if (total <= 0) {
            streamSingle(task, part, shouldRun, onTick)
        } else {
            try {
                blockDownload(task, part, meta, total, shouldRun, onTick)
            } catch (e: IOException) {
                val msg = e.message ?: ""
                // Matches the message fetchBlock throws when a link answers 200 to a mid-file
                // range, plus any message mentioning range in any letter case.
                if (msg.contains("不支持分片续传") || msg.contains("range", true)) {
                    part.delete(); meta.delete()
                    task.downloaded = 0
                    streamSingle(task, part, shouldRun, onTick)
                } else throw e
            }
        }

        // A stopped run whose status is no longer RUNNING is reported as paused instead of being
        // finalized.
        if (!shouldRun() && task.status != TaskStatus.RUNNING) {
            throw CancellationException("paused")
        }
        // XAudit.check receives the task and the finished part file before it is moved; an
        // exception from it leaves the part file in place.
        XAudit.check(task, part)

        // The target may have appeared since uniqueTarget chose the name, so it is cleared first.
        // If rename fails, the part file is copied and then deleted.
        if (target.exists()) target.delete()
        if (!part.renameTo(target)) {
            part.copyTo(target, overwrite = true)
            part.delete()
        }
        meta.delete()
        task.file = target
        target
    }

    /** 块大小（目标块数封顶 MAX_BLOCKS）。 */
    private fun blockSizeFor(total: Long, conc: Int = threads): Long {
        // Aims for eight blocks per thread, between 8 and MAX_BLOCKS, clamps to
        // BLOCK_MIN..BLOCK_MAX, and grows the block so the file fits in MAX_BLOCKS. It then rounds
        // down to a multiple of 64 KiB. Example: 16 threads and 1 GiB give a target of 128, and
        // 1073741824/128 is 8 MiB, so there are 128 blocks.
        val target = (conc * 8L).coerceAtLeast(8L).coerceAtMost(MAX_BLOCKS.toLong())
        var block = total / target
        if (block < BLOCK_MIN) block = BLOCK_MIN
        if (block > BLOCK_MAX) block = BLOCK_MAX
        // 保证总块数不超过 MAX_BLOCKS
        val minBlock = (total + MAX_BLOCKS - 1) / MAX_BLOCKS
        if (block < minBlock) block = minBlock
        block = (block / (1L shl 16)) * (1L shl 16)
        if (block < (1L shl 16)) block = 1L shl 16
        return block
    }

    private suspend fun blockDownload(
        task: DownloadTask,
        part: File,
        meta: File,
        total: Long,
        shouldRun: () -> Boolean,
        onTick: () -> Unit
    ) {
        // The thread count may differ from the configured one; block size and pool size both use
        // this value.
        val conc = effectiveThreads(task)
        val blockSize = blockSizeFor(total, conc)
        // Ceiling division: 10 MiB at 4 MiB blocks gives 3 blocks, the last one 2 MiB.
        val nBlocks = ((total + blockSize - 1) / blockSize).toInt()
        // done[i] counts the bytes of block i written from its start. Saved progress is reused
        // only when XMeta.load returns an array; otherwise every block starts at zero.
        val done = loadMeta(meta, total, blockSize, nBlocks) ?: LongArray(nBlocks)
        // The part file is sized to the full length up front, so workers can write any block at
        // its absolute offset in any order.
        RandomAccessFile(part, "rw").use { raf ->
            if (raf.length() != total) raf.setLength(total)
            // The same array is placed on the task, so progress readers see the workers' writes
            // directly.
            task.segDone = done

            // Starts from the bytes already done, so resumed progress counts toward the total.
            val counter = AtomicLong(done.sum())
            task.downloaded = counter.get()
            val pool = LinkPool(task.url)
            task.linkCount = pool.size()
            // Each run restarts the floor at its default; the watchdog adjusts it only once blocks
            // have aged.
            deathFloor = FLOOR_DEFAULT; task.deathFloor = deathFloor
            // Keyed by block index. It holds only blocks with a live request, because fetchBlock
            // removes its entry in finally.
            val tracks = ConcurrentHashMap<Int, Track>()

            // 摘要落盘，每秒一次。
            val saver = CoroutineScope(Dispatchers.IO).launch {
                // Runs until cancelled in the finally below. Besides saving, it republishes link
                // count and floor and calls onTick once a second.
                while (isActive) {
                    delay(1000)
                    saveMeta(meta, total, blockSize, done)
                    task.linkCount = pool.size(); task.deathFloor = deathFloor; onTick()
                }
            }
            val dog = CoroutineScope(Dispatchers.IO).launch { watchdog(tracks) }
            // 大文件补充备用直链。
            val expansion = CoroutineScope(Dispatchers.IO).launch {
                // Extra links are fetched only for files of at least 32 MiB that came from a pan
                // link. Running this beside the workers lets downloading start on the primary link
                // while fetchLinks sleeps between calls.
                if (total < FUSION_MIN_SIZE || task.link == null) return@launch
                for (u in fetchLinks(task, MAX_LINKS)) pool.add(u)
                task.linkCount = pool.size()
            }

            // No more threads than blocks, and at least one: 3 blocks with 16 threads give 3
            // workers.
            val poolSize = maxOf(1, minOf(conc, nBlocks))
            task.conns = poolSize
            // Daemon threads cannot keep the process alive on their own.
            val executor = Executors.newFixedThreadPool(poolSize, GeziThreadFactory())
            val dispatcher = executor.asCoroutineDispatcher()
            // Shared claim counter: each worker takes the next unclaimed index, so faster workers
            // end up taking more blocks.
            val next = AtomicInteger(0)

            try {
                // An exception from any worker fails this scope and is rethrown to download after
                // the finally below has run.
                coroutineScope {
                    List(poolSize) {
                        // A failed worker cancels this scope, and isActive then stops the others
                        // as a pause does.
                        async(dispatcher) {
                            workLoop(task, raf, pool, next, nBlocks, blockSize, total, done, counter, tracks) { isActive && shouldRun() }
                        }
                    }.awaitAll()
                }
            } finally {
                // Background jobs are cancelled before the final save, so progress is written once
                // more after the workers have stopped.
                saver.cancel()
                dog.cancel()
                expansion.cancel()
                saveMeta(meta, total, blockSize, done)
                task.downloaded = counter.get()
                dispatcher.close()
                executor.shutdownNow()
            }
        }
    }

    /** 后台看门狗：按各块实测速度调整慢块底线。 */
    private suspend fun watchdog(tracks: ConcurrentHashMap<Int, Track>) {
        // Every second, measures each aged block's speed since the previous tick and sets the
        // floor to one eighth of the fastest, kept within FLOOR_MIN..FLOOR_MAX. Example: a fastest
        // block at 40000 B/s gives 5000, while 1 MB/s would be capped at 8192. If no block was
        // measured, the floor keeps its value.
        coroutineScope {
            while (isActive) {
                delay(1000)
                val now = System.currentTimeMillis()
                var maxBps = 0L
                for ((_, t) in tracks) {
                    val elapsed = now - t.markMs
                    val dB = t.bytes - t.markBytes
                    // Marks move on every tick, even for skipped blocks, so each sample covers
                    // only the last interval.
                    t.markBytes = t.bytes; t.markMs = now
                    // Blocks younger than MIN_AGE_MS are left out, so their connection ramp-up is
                    // not sampled.
                    if (elapsed <= 0 || dB <= 0 || now - t.startMs < MIN_AGE_MS) continue
                    val bps = dB * 1000L / elapsed
                    if (bps > maxBps) maxBps = bps
                }
                if (maxBps > 0) deathFloor = (maxBps shr 3).coerceIn(FLOOR_MIN, FLOOR_MAX)
            }
        }
    }

    /**
     * 单连接流式下载（总大小未知或不支持分片时使用）。
     */
    private suspend fun streamSingle(task: DownloadTask, part: File, shouldRun: () -> Boolean, onTick: () -> Unit) {
        // Resumes from the current part length with an open-ended Range. Every try counts toward
        // the limit, including ones spent only refreshing the link after an auth-type status, so
        // the seventh entry fails. Each IOException that does not end the download is followed by
        // an 800 ms pause.
        var attempts = 0
        while (true) {
            if (attempts++ >= 6) throw IOException("下载失败，连接反复中断")
            if (!shouldRun()) throw CancellationException("paused")
            val from = part.length()
            val request = buildRequest(task.url, task, from, -1)
            try {
                client.newCall(request).execute().use { r ->
                    if (r.code == 401 || r.code == 403 || r.code == 410 || r.code == 412) {
                        if (refresh(task) == null) throw IOException("直链已失效，请重新解析")
                        return@use
                    }
                    if (!r.isSuccessful) throw IOException("下载失败 HTTP ${r.code}")
                    val body = r.body ?: throw IOException("空响应")
                    val stream = body.byteStream()
                    RandomAccessFile(part, "rw").use { raf ->
                        if (r.code == 200 && from > 0) { raf.setLength(0); raf.seek(0) } else raf.seek(from)
                        val buf = ByteArray(BUF)
                        var n: Int
                        while (true) {
                            if (!shouldRun()) throw CancellationException("paused")
                            n = stream.read(buf)
                            if (n <= 0) break
                            raf.write(buf, 0, n)
                            task.downloaded = raf.length()
                            onTick()
                        }
                    }
                    // Reached only after the stream reports end of data. A mid-stream IOException
                    // goes to the catch, and the next try resumes from the new part length.
                    return // 成功
                }
            } catch (e: IOException) {
                // A link that refresh could not renew and a 4xx status end the download at once.
                if (e.message == "直链已失效，请重新解析" || e.message?.startsWith("下载失败 HTTP 4") == true) throw e
                delay(800)
                // 自动续传下一轮
            }
        }
    }

    /**
     * Claims block indices until they run out, then returns normally. If shouldRun turns false
     * first, it throws CancellationException instead.
     */
    internal fun workLoop(
        task: DownloadTask,
        raf: RandomAccessFile,
        pool: LinkPool,
        next: AtomicInteger,
        nBlocks: Int,
        blockSize: Long,
        total: Long,
        done: LongArray,
        counter: AtomicLong,
        tracks: ConcurrentHashMap<Int, Track>,
        shouldRun: () -> Boolean
    ) {
        while (shouldRun()) {
            val idx = next.getAndIncrement()
            if (idx >= nBlocks) return
            val start = idx.toLong() * blockSize
            val end = minOf(total, start + blockSize) - 1
            val len = end - start + 1
            // Blocks finished in an earlier run are skipped without a request; a partly done block
            // resumes from its done count inside fetchBlock.
            if (done[idx] >= len) continue // 续传跳过
            fetchBlock(task, raf, pool, idx, start, end, len, done, counter, tracks, shouldRun)
        }
        throw CancellationException("paused")
    }

    /** 拉取单块，失败时在本块内重试。 */
    private fun fetchBlock(
        task: DownloadTask,
        raf: RandomAccessFile,
        pool: LinkPool,
        idx: Int,
        start: Long,
        end: Long,
        len: Long,
        done: LongArray,
        counter: AtomicLong,
        tracks: ConcurrentHashMap<Int, Track>,
        shouldRun: () -> Boolean
    ) {
        // Each pass makes one Range request from start+done[idx] to end. failCount resets after
        // any pass without an exception. Slow disconnects are not failures; killCount caps them
        // per block, and after SLOW_KILL_LIMIT the speed check stops.
        var failCount = 0
        var killCount = 0  // 本块因慢速被断开的次数
        while (done[idx] < len) {
            if (!shouldRun()) throw CancellationException("paused")
            val link = pool.pick()
            // The picked index can be past the list if replace shrank it meanwhile, and then the
            // task URL is used.
            val linkUrl = pool.urlAt(link) ?: task.url
            val fromAbs = start + done[idx]
            val track = Track(System.currentTimeMillis())
            // A fresh Track per request lets the watchdog measure this connection alone.
            tracks[idx] = track
            // Set once an auth-type status is handled; if an exception follows, the retry waits
            // 300 ms instead of the growing delay.
            var refreshed = false
            try {
                client.newCall(buildRequest(linkUrl, task, fromAbs, end)).execute()
                    .use { r ->
                    if (task.proto.isEmpty()) task.proto = r.protocol.name
                    // The link is marked failed once. The task's first 412 only turns on
                    // stripCookie, so the next request goes without Cookie. Later 412s and the
                    // other codes replace the whole pool with freshly fetched links, and the loop
                    // retries without reading.
                    if (r.code == 401 || r.code == 403 || r.code == 410 || r.code == 412) {
                        pool.noteFail(link)
                        if (r.code == 412 && !task.stripCookie) {
                            // 412 首次先去掉 Cookie 重试
                            task.stripCookie = true
                        } else {
                            val fresh = refresh(task)
                            if (fresh.isNullOrEmpty()) throw IOException("直链已失效，请重新解析")
                            pool.replace(fresh)
                            task.url = fresh.first()
                            task.linkCount = fresh.size
                        }
                        refreshed = true
                    } else if (r.code == 416) {
                        // The start lies beyond what the server holds, so the block counts as
                        // finished without adding to the counter.
                        done[idx] = len // 超出范围，整块视为完成
                    } else {
                        val partial = r.code == 206
                        if (!partial && r.code != 200) throw IOException("下载失败 HTTP ${r.code}")
                        // A 200 at a nonzero offset would carry bytes from the file start.
                        // download matches this wording to fall back to a single stream.
                        if (!partial && fromAbs > 0) throw IOException("该直链不支持分片续传，请重新下载")
                        val body = r.body ?: throw IOException("服务器返回空内容")
                        val stream = body.byteStream()
                        val buf = ByteArray(BUF)
                        var pos = fromAbs
                        var n: Int
                        var lastCheck = System.currentTimeMillis()
                        while (pos <= end) {
                            if (!shouldRun()) throw CancellationException("paused")
                            // Never reads past end, so a server that ignores the end bound cannot
                            // spill into the next block.
                            val want = minOf(BUF.toLong(), end - pos + 1).toInt()
                            n = stream.read(buf, 0, want)
                            if (n <= 0) break
                            var off = 0
                            while (off < n) {
                                // Positional channel writes do not move a shared file pointer, so
                                // workers write different blocks of one file concurrently.
                                val w = raf.channel.write(ByteBuffer.wrap(buf, off, n - off), pos + off)
                                if (w <= 0) throw IOException("写入失败")
                                off += w
                            }
                            pos += n
                            done[idx] += n
                            task.downloaded = counter.addAndGet(n.toLong())
                            pool.account(link, n.toLong())
                            // Counts only this request's bytes, since done[idx] already held
                            // fromAbs-start when it began.
                            track.bytes = done[idx] - (fromAbs - start)
                            val now = System.currentTimeMillis()
                            // 块龄满 MIN_AGE_MS 后每 700ms 检查一次平均速度，低于底线则断开重连
                            if (killCount < SLOW_KILL_LIMIT && now - track.startMs >= MIN_AGE_MS && now - lastCheck >= 700) {
                                // Average over the whole request, not the last interval. Example:
                                // 12000 bytes after 5000 ms is 2400 B/s, below the default 4096,
                                // so the connection is dropped and reopened from the new offset.
                                val bps = track.bytes * 1000L / (now - track.startMs).coerceAtLeast(1L)
                                if (bps < deathFloor) {
                                    killCount++
                                    throw SlowBlockException(bps)
                                }
                                lastCheck = now
                            }
                        }
                        // Only a block read to its end clears the link's failures. A short read
                        // leaves done below len, and the outer loop requests the rest.
                        if (pos > end) pool.noteOk(link)
                    }
                }
                failCount = 0
            } catch (e: SlowBlockException) {
                // Waits 120 ms and reconnects without touching failCount or the link's failure
                // count.
                try { Thread.sleep(120) } catch (_: InterruptedException) { throw CancellationException("paused") }
            } catch (e: IOException) {
                // Truncated or closed connections allow 8 consecutive failures, other IO errors 4.
                // Every second failure of the first kind also marks the link failed and refreshes
                // links. Waits grow by 500 ms per failure, so the third waits 1500 ms.
                val terminate = e.message?.contains("unexpected end of stream") == true ||
                           e.message?.contains("closed") == true
                failCount++
                // 连接中断每两次重取一次直链
                if (terminate && failCount % 2 == 0) {
                    pool.noteFail(link)
                    val fresh = refresh(task)
                    if (!fresh.isNullOrEmpty()) { pool.replace(fresh); task.url = fresh.first(); task.linkCount = fresh.size }
                }
                val budget = if (terminate) 8 else 4
                // Rethrowing ends this worker and fails the block download in download.
                if (failCount > budget) throw e
                val wait = if (refreshed) 300L else (failCount * 500L)
                // An interrupted sleep, as from shutdownNow, is reported as a pause.
                try { Thread.sleep(wait) } catch (_: InterruptedException) {
                    throw CancellationException("paused")
                }
            } finally {
                // Removed whatever the outcome, so the watchdog never samples a finished request.
                tracks.remove(idx)
            }
        }
    }

    // ---- 请求与直链 ----

    /** 构造带 Range 的请求，附加任务头（跳过 Range/Accept-Encoding，按需去掉 Cookie）。 */
    private fun buildRequest(url: String, task: DownloadTask, from: Long, end: Long): Request {
        // An end of -1 gives an open-ended range. Task headers for Range and Accept-Encoding are
        // skipped so they cannot replace the values set here. Identity encoding keeps body byte
        // counts equal to file bytes.
        val b = Request.Builder().url(url)
        b.header("Range", if (end >= 0) "bytes=$from-$end" else "bytes=$from-")
        b.header("Accept-Encoding", "identity")
        for ((k, v) in task.headers) {
            if (k.isBlank() || v.isBlank()) continue
            if (task.stripCookie && k.equals("Cookie", true)) continue
            if (k.equals("Range", true)) continue
            if (k.equals("Accept-Encoding", true)) continue
            b.header(k, v)
        }
        return b.build()
    }

    private fun probeSize(task: DownloadTask): Long {
        // Asks for one byte. A Content-Range such as bytes 0-0/1048576 yields 1048576; otherwise
        // the body length is used. An error status, any failure, unparsable value or unknown
        // length gives a non-positive result, which selects the single-stream path.
        return try {
            val req = Request.Builder().url(task.url).header("Range", "bytes=0-0").apply {
                task.headers.forEach { (k, v) -> if (k.isNotBlank() && v.isNotBlank()) header(k, v) }
            }.build()
            client.newCall(req).execute().use { r ->
                val cr = r.header("Content-Range")
                if (!r.isSuccessful) 0
                else if (cr != null && cr.contains("/")) cr.substringAfter("/").trim().toLongOrNull() ?: 0
                else r.body?.contentLength() ?: 0
            }
        } catch (_: Exception) { 0 }
    }

    /** 从网盘接口重新获取直链，最多请求 n 次，结果去重。 */
    internal fun fetchLinks(task: DownloadTask, n: Int): List<String> {
        // Without a pan link, the current URL is the only link. Otherwise the pan API is asked up
        // to n times, 350 ms apart, keeping distinct non-blank URLs in first-seen order. A failing
        // call counts as empty, and fetching stops once two calls have yielded nothing or the
        // sleep is interrupted.
        val l = task.link ?: return listOf(task.url)
        val out = LinkedHashSet<String>()
        for (k in 0 until n) {
            if (k > 0) try { Thread.sleep(350) } catch (_: InterruptedException) { break }
            val mirror = try {
                val c: PanApi = when (l.kind) {
                    PanKind.ALIYUN -> AliyunClient(ctx, l.cookie)
                    PanKind.XUNLEI -> XunleiClient(ctx, l.cookie)
                    else -> UcproClient(l.kind, l.cookie)
                }
                // With a blank pwdId the file is fetched as the user's own by fid; otherwise the
                // share call also passes fidToken, pwdId and stoken.
                if (l.pwdId.isBlank()) c.ownDownloadUrls(listOf(l.fid))
                else c.shareDownloadUrls(listOf(l.fid), listOf(l.fidToken), l.pwdId, l.stoken)
            } catch (_: Exception) { emptyList() }
            mirror.filter { it.isNotBlank() }.forEach(out::add)
            if (out.isEmpty() && k >= 1) break
        }
        return out.toList()
    }

    /**
     * 重新获取直链；距上次刷新不足 2 秒且当前直链非空时沿用当前直链。
     */
    private fun refresh(task: DownloadTask): List<String>? {
        // Holds refreshLock across the network fetch. Callers that waited then get the just-set
        // URL if they run within 2 seconds of that refresh, instead of fetching again. It returns
        // null when nothing is found, which callers turn into the expired-link error.
        if (task.link == null) return null
        synchronized(refreshLock) {
            if (System.currentTimeMillis() - lastRefreshAt < 2000L && task.url.isNotBlank()) {
                return listOf(task.url)
            }
            val fresh = fetchLinks(task, 2)
            if (fresh.isEmpty()) return null
            task.url = fresh.first()
            lastRefreshAt = System.currentTimeMillis()
            return fresh
        }
    }

    private fun uniqueTarget(dir: File, rawName: String): File {
        // Replaces characters not allowed in file names with underscores; a blank name gets a
        // fixed default.
        val clean = rawName.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifEmpty { "未命名文件" }
        var f = File(dir, clean)
        if (!f.exists()) return f
        val dot = clean.lastIndexOf('.')
        // The counter goes before the last dot: a.tar.gz becomes a.tar(1).gz, while .cfg, having
        // its only dot first, becomes .cfg(1).
        val stem = if (dot > 0) clean.substring(0, dot) else clean
        val ext = if (dot > 0) clean.substring(dot) else ""
        var i = 1
        while (f.exists()) { f = File(dir, "$stem($i)$ext"); i++ }
        return f
    }

    private fun effectiveThreads(task: DownloadTask): Int = XThreads.effective(ctx, threads, task)

    private fun loadMeta(meta: File, total: Long, block: Long, n: Int): LongArray? = XMeta.load(meta, total, block, n)

    private fun saveMeta(meta: File, total: Long, block: Long, done: LongArray) = XMeta.save(meta, total, block, done)

    /**
     * 多直链混下的链池：失败过多的链暂时停用，其余按已下载量加权选择。
     */
    internal class LinkPool(primary: String) {
        // Parallel lists indexed by link number. Every access goes through lock, so the lists stay
        // the same length.
        private val lock = Any()
        private val urls = ArrayList<String>()
        private val bytes = ArrayList<AtomicLong>()
        private val fails = ArrayList<Int>()
        private val deadUntil = ArrayList<Long>()
        private var rot = 0

        init { add(primary) }

        fun add(u: String) = synchronized(lock) {
            // Ignores blanks, duplicates and anything beyond MAX_LINKS.
            if (u.isBlank() || urls.size >= MAX_LINKS || urls.contains(u)) return@synchronized
            urls.add(u); bytes.add(AtomicLong()); fails.add(0); deadUntil.add(0)
        }

        fun size(): Int = synchronized(lock) { urls.size }

        fun urlAt(i: Int): String? = synchronized(lock) { urls.getOrNull(i) }

        // Discards all statistics. Indices that workers picked earlier may now name other URLs or
        // lie past the end.
        fun replace(list: List<String>) = synchronized(lock) {
            if (list.isEmpty()) return@synchronized
            urls.clear(); bytes.clear(); fails.clear(); deadUntil.clear()
            for (s in list.take(MAX_LINKS)) {
                urls.add(s); bytes.add(AtomicLong()); fails.add(0); deadUntil.add(0)
            }
            rot = 0
        }

        fun account(i: Int, n: Long) {
            synchronized(lock) { bytes.getOrNull(i)?.addAndGet(n) }
        }

        fun noteOk(i: Int) = synchronized(lock) {
            if (i >= 0 && i < fails.size) fails[i] = 0
        }

        /** 连续失败 LINK_FAIL_LIMIT 次后停用该链 LINK_DEAD_MS。 */
        fun noteFail(i: Int) = synchronized(lock) {
            // With LINK_FAIL_LIMIT 3, the third failure resets the count and parks the link for 60
            // s. noteOk in between resets it, so only failures without a completed block between
            // them add up.
            if (i >= 0 && i < fails.size) {
                fails[i] = fails[i] + 1
                if (fails[i] >= LINK_FAIL_LIMIT) {
                    fails[i] = 0
                    deadUntil[i] = System.currentTimeMillis() + LINK_DEAD_MS
                }
            }
        }

        /** 选链：20% 轮转，其余按已下载量（加随机扰动）取最大者；全部停用时解除停用。 */
        fun pick(): Int = synchronized(lock) {
            // When every link is parked, the parks are lifted and link 0 is returned. Otherwise
            // one pick in five takes the next alive link in rotation. The rest take the alive link
            // with the most bytes plus up to 512 KiB of noise, so close links share picks while a
            // clearly faster one draws most.
            if (urls.isEmpty()) return@synchronized 0
            val now = System.currentTimeMillis()
            val alive = ArrayList<Int>(urls.size)
            for (i in urls.indices) if (now >= deadUntil[i]) alive.add(i)
            when {
                alive.isEmpty() -> {
                    for (i in urls.indices) deadUntil[i] = 0L
                    0
                }
                alive.size == 1 -> alive[0]
                else -> {
                    rot = (rot + 1) % alive.size
                    if (Random.nextInt(100) < 20) {
                        alive[rot]
                    } else {
                        var best = alive[0]
                        var bestScore = Long.MIN_VALUE
                        for (i in alive) {
                            val score = bytes[i].get() + Random.nextLong(0L, 512 * 1024L)
                            if (score > bestScore) {
                                best = i
                                bestScore = score
                            }
                        }
                        best
                    }
                }
            }
        }
    }

    /**
     * Caught before the general IOException handler in fetchBlock, so slow disconnects skip
     * failure counting.
     */
    private class SlowBlockException(val bps: Long) : IOException("慢连接 ${bps}B/s，已断开重连")

    /**
     * bytes is written by one worker while the watchdog reads it and moves the marks, hence the
     * volatile fields. The marks hold the previous tick's sample.
     */
    internal class Track(val startMs: Long) {
        @Volatile var bytes: Long = 0
        @Volatile var markBytes: Long = 0
        @Volatile var markMs: Long = startMs
    }

    companion object {
        /**
         * Read buffer per request; also the largest single write.
         */
        private const val BUF = 64 * 1024

        /**
         * blockSizeFor grows blocks past BLOCK_MAX to stay under this cap: a 200000 MiB file needs
         * 10 MiB blocks.
         */
        private const val MAX_BLOCKS = 20000
        private const val BLOCK_MIN = 256 * 1024L
        private const val BLOCK_MAX = 8 * 1024 * 1024L
        /** 慢块速度底线默认值（B/s）。 */
        private const val FLOOR_DEFAULT = 4 * 1024L
        /** 底线下限。 */
        private const val FLOOR_MIN = 2 * 1024L
        /** 底线上限。 */
        private const val FLOOR_MAX = 8 * 1024L

        /** 补充备用直链的最小文件大小。 */
        private const val FUSION_MIN_SIZE = 32 * 1024 * 1024L
        /**
         * Caps both the LinkPool size and the number of fetchLinks calls when adding links for
         * large files.
         */
        private const val MAX_LINKS = 3
        /** 连续失败此次数后停用该链。 */
        private const val LINK_FAIL_LIMIT = 3

        /** 停用时长（ms）。 */
        private const val LINK_DEAD_MS = 60_000L

        /** 块龄达到此值（ms）后才开始慢速判定。 */
        private const val MIN_AGE_MS = 4000L
        /** 单块最多因慢速断开的次数。 */
        private const val SLOW_KILL_LIMIT = 3
    }
}
