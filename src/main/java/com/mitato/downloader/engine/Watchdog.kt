/*
 * Adapts the downloader's shared deathFloor from live track throughput, resetting each sampled
 * track's byte mark, until its coroutine is cancelled.
 */
package com.mitato.downloader.engine

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Every 2 s, samples the speed of each track that has run for at least 4 s and
// whose last mark is at least 600 ms old. With three or more samples the death
// floor becomes a fifth of the median speed, kept within 2048..8192; with one
// or two samples it falls back to 4096.
internal suspend fun CoroutineScope.watchdog(
    downloader: MultiPartDownloader,
    tracks: ConcurrentHashMap<Int, MultiPartDownloader.Track>
) {
    while (isActive) {
        delay(2000)
        val now = System.currentTimeMillis()
        val speeds = ArrayList<Long>()
        for (t in tracks.values) {
            // These skips keep elapsed at 600 ms or more, so the division below never hits zero.
            if (now - t.startMs < 4000 || now - t.markMs < 600) continue
            val elapsed = now - t.markMs
            val delta = t.bytes - t.markBytes
            t.markBytes = t.bytes; t.markMs = now
            // A negative delta is dropped, though the mark still resets; 300000 bytes over 1500 ms
            // gives 200000.
            if (delta >= 0) speeds += delta * 1000 / elapsed
        }
        if (speeds.size >= 3) {
            speeds.sort()
            val clusterBps = speeds[speeds.size / 2] // median
            // Median 20000 gives 4000; median 100000 gives 20000, capped to 8192.
            downloader.deathFloor = (clusterBps / 5).coerceIn(2048, 8192)
        } else if (speeds.isNotEmpty()) {
            // too few samples: use a fixed floor
            downloader.deathFloor = 4096
        }
    }
}
