/*
 * Picks a download thread count from the drive kind and the file size, never more than the caller
 * requested and never less than 1.
 */
package com.mitato.patch;

import android.content.Context;

import com.mitato.downloader.core.LinkContext;
import com.mitato.downloader.core.PanKind;
import com.mitato.downloader.engine.DownloadTask;

public final class XAuto {
    private static final long MB = 1024L * 1024L;

    private XAuto() {
    }

    public static int pick(Context context, int requested, DownloadTask task) {
        long size = 0L;
        PanKind kind = null;

        // Any failure while reading the task leaves size 0 and kind null, which keeps the base
        // value of 64 before the requested cap.
        try {
            LinkContext link = task == null ? null : task.getLink();
            if (link != null) {
                kind = link.getKind();
            }
            if (task != null) {
                size = task.getTotalSize();
            }
        } catch (Throwable ignored) {
        }

        // Xunlei gets a smaller base thread count than the other drives
        int selected = 64;
        if (kind == PanKind.XUNLEI) {
            selected = 16;
        }

        // Only a known size (above 0) lowers the count. For example, a 20 MB file on a kind other
        // than XUNLEI goes from 64 to 8, and a requested value of 4 then gives 4.
        if (size > 0L && size < 8L * MB) {
            selected = Math.min(selected, 4);
        } else if (size > 0L && size < 32L * MB) {
            selected = Math.min(selected, 8);
        } else if (size > 0L && size < 128L * MB) {
            selected = Math.min(selected, 16);
        }

        int hardLimit = XThreads.AUTO_MAX;
        if (kind != null && kind == PanKind.XUNLEI) {
            hardLimit = XThreads.XUNLEI_AUTO_MAX;
        }

        selected = Math.max(1, Math.min(selected, hardLimit));
        // A requested value of 0 or less is treated as 1.
        selected = Math.max(1, Math.min(selected, Math.max(1, requested)));
        return selected;
    }
}
