package com.mitato.downloader.engine

import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Starts `workers` copies of the work loop on the dispatcher and waits for all of them.
internal suspend fun CoroutineScope.runBlockWorkers(
    workers: Int, dispatcher: ExecutorCoroutineDispatcher,
    downloader: MultiPartDownloader,
    task: DownloadTask, raf: RandomAccessFile, pool: MultiPartDownloader.LinkPool, next: AtomicInteger,
    count: Int, blockSize: Long, total: Long, done: LongArray, counter: AtomicLong,
    tracks: ConcurrentHashMap<Int, MultiPartDownloader.Track>,
    shouldRun: () -> Boolean
) {
    (0 until workers)
        .map { async(dispatcher) { downloader.runWorkLoop(task, raf, pool, next, count, blockSize, total, done, counter, tracks, shouldRun) } }
        .awaitAll()
}
