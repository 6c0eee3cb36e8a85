package com.mitato.downloader.engine

import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// Runs MultiPartDownloader.workLoop for a single block worker.
internal fun MultiPartDownloader.runWorkLoop(
    task: DownloadTask, raf: RandomAccessFile, pool: MultiPartDownloader.LinkPool, next: AtomicInteger,
    count: Int, blockSize: Long, total: Long, done: LongArray, counter: AtomicLong,
    tracks: ConcurrentHashMap<Int, MultiPartDownloader.Track>, shouldRun: () -> Boolean
) = workLoop(task, raf, pool, next, count, blockSize, total, done, counter, tracks, shouldRun)
