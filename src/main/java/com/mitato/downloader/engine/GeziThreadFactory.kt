/*
 * Builds daemon download threads named gezi-dl-1, gezi-dl-2 and onward, counting per factory
 * instance.
 */
package com.mitato.downloader.engine

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

// Download threads are daemons with a 256 KB stack.
class GeziThreadFactory internal constructor() : ThreadFactory {
    private val seq = AtomicInteger(1)
    /**
     * Daemon status means these threads never keep the JVM alive alone.
     */
    override fun newThread(r: Runnable): Thread =
        Thread(null, r, "gezi-dl-${seq.getAndIncrement()}", 256 * 1024L).apply { isDaemon = true }
}
