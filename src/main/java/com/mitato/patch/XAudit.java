/*
 * Checks a finished download's temp file before it is accepted. The file must exist; with no
 * segment counters it only has to be non-empty, and otherwise every count from getSegDone must be
 * non-negative and the counts must sum to the file's length.
 */
package com.mitato.patch;

import com.mitato.downloader.engine.DownloadTask;

import java.io.File;
import java.io.IOException;

public final class XAudit {
    private XAudit() {
    }

    public static void check(DownloadTask task, File file) throws IOException {
        if (file == null || !file.exists()) {
            throw new IOException("完成校验失败：临时文件不存在");
        }

        long[] segments = task.getSegDone();
        if (segments == null || segments.length == 0) {
            if (file.length() <= 0L) {
                throw new IOException("完成校验失败：文件为空");
            }
            return;
        }

        long sum = 0L;
        for (long segment : segments) {
            if (segment < 0L) {
                throw new IOException("完成校验失败：分片计数异常");
            }
            sum += segment;
        }

        // For example, segments {100, 200} pass with a 300-byte file but fail with a 350-byte
        // file.
        if (sum != file.length()) {
            throw new IOException("完成校验失败：分片合计 " + sum + " 字节，文件 " + file.length() + " 字节");
        }
    }
}
