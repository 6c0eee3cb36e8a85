/*
 * Stores a concurrency mode for each cloud drive and turns it into the stream count for a task.
 * Mode 0 follows the global setting, -1 lets XAuto.pick choose, and a positive value caps the
 * global count. Modes are ints in gezi_prefs, one key per PanKind. getMode runs a one-time
 * migration before reading, and effective, label and getXunleiCap all build on getMode.
 */
package com.mitato.patch;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitato.downloader.core.LinkContext;
import com.mitato.downloader.core.PanKind;
import com.mitato.downloader.engine.DownloadTask;

public final class XThreads {
    private XThreads() {}

    // 0 为跟随总档位
    public static final int MODE_FOLLOW    = 0;
    // -1 为自动
    public static final int MODE_AUTO      = -1;
    public static final int AUTO_MAX       = 128;
    // 迅雷自动模式的并发上限
    public static final int XUNLEI_AUTO_MAX = 16;
    public static final String PREFS = "gezi_prefs";

    public static final String KEY_QUARK   = "threads_quark";
    public static final String KEY_UC      = "threads_uc";
    public static final String KEY_ALIYUN  = "threads_aliyun";
    public static final String KEY_XUNLEI  = "threads_xunlei";

    /** 按任务所属网盘的档位计算最终并发数 */
    public static int effective(Context ctx, int baseStreams, DownloadTask task) {
        // For a positive mode the result is the smaller of the two values: base 32 with mode 8
        // gives 8, and base 4 with mode 8 gives 4. Follow mode keeps the base.
        int stream = baseStreams;
        PanKind kind = null;
        try {
            LinkContext link = task == null ? null : task.getLink();
            if (link != null) kind = link.getKind();
            int mode = getMode(ctx, kind);
            if (mode == MODE_AUTO) {
                // The value from XAuto.pick is used as returned, apart from the final minimum of
                // 1.
                stream = XAuto.pick(ctx, baseStreams, task);
            } else if (mode > 0) {
                stream = Math.min(stream, mode);
            }
        } catch (Throwable ignored) {}
        // If anything throws, the stream value set so far is kept; a base of 0 still gives 1.
        return Math.max(1, stream);
    }

    /**
     * 当前盘并发档位
     */
    public static int getMode(Context ctx, PanKind kind) {
        // A null kind, as from a task without a link, means follow mode and reads no preferences.
        if (kind == null) return MODE_FOLLOW;
        migrateDefaults(ctx);
        if (kind == PanKind.XUNLEI) {
            // Xunlei defaults to auto mode when nothing is stored; the other drives default to
            // follow mode.
            return sp(ctx).getInt(KEY_XUNLEI, MODE_AUTO);
        }
        if (kind == PanKind.ALIYUN) {
            return sp(ctx).getInt(KEY_ALIYUN, MODE_FOLLOW);
        }
        if (kind == PanKind.UC) {
            return sp(ctx).getInt(KEY_UC, MODE_FOLLOW);
        }
        // Kinds not listed share the quark key, as in key().
        return sp(ctx).getInt(KEY_QUARK, MODE_FOLLOW);
    }

    private static final String KEY_MIGRATED = "threads_defaults_425";

    private static void migrateDefaults(Context ctx) {
        try {
            SharedPreferences sp = sp(ctx);
            // After the first run the flag is set, and every later call returns here.
            if (sp.getBoolean(KEY_MIGRATED, false)) return;
            // 夸克/UC/阿里已存的 -1 一次性改回跟随。
            SharedPreferences.Editor ed = sp.edit();
            String[] keys = {KEY_QUARK, KEY_UC, KEY_ALIYUN};
            for (String k : keys) {
                if (!sp.contains(k)) continue;
                // Only a stored -1 changes; Xunlei is not in the list. The flag is set even when
                // nothing changed.
                if (sp.getInt(k, MODE_FOLLOW) == MODE_AUTO) ed.putInt(k, MODE_FOLLOW);
            }
            ed.putBoolean(KEY_MIGRATED, true).apply();
        } catch (Throwable ignored) {}
    }

    public static void setMode(Context ctx, PanKind kind, int value) {
        if (kind == null) return;
        sp(ctx).edit().putInt(key(kind), value).apply();
    }

    public static String key(PanKind kind) {
        if (kind == PanKind.XUNLEI) return KEY_XUNLEI;
        if (kind == PanKind.ALIYUN) return KEY_ALIYUN;
        if (kind == PanKind.UC) return KEY_UC;
        return KEY_QUARK;
    }

    public static String name(PanKind kind) {
        if (kind == PanKind.XUNLEI) return "迅雷";
        if (kind == PanKind.ALIYUN) return "阿里";
        if (kind == PanKind.UC) return "UC";
        return "夸克";
    }

    // 自动模式的并发上限
    public static int autoCap(PanKind kind) {
        return kind == PanKind.XUNLEI ? XUNLEI_AUTO_MAX : AUTO_MAX;
    }

    /** 描述当前档位的文本. */
    public static String label(Context ctx, PanKind kind) {
        int mode = getMode(ctx, kind);
        String head = name(kind) + "并发    当前：";
        // For auto mode the text shows the cap from autoCap, 16 for Xunlei and 128 for other
        // drives.
        if (mode == MODE_AUTO) return head + "自动（最多 " + autoCap(kind) + " 路）";
        if (mode == MODE_FOLLOW) return head + "跟随总档位";
        return head + mode + " 路";
    }

    /** 迅雷并发上限；自动模式返回 XUNLEI_AUTO_MAX */
    public static int getXunleiCap(Context ctx) {
        int mode = getMode(ctx, PanKind.XUNLEI);
        // Follow mode returns 0 here, not a stream count.
        return mode == MODE_AUTO ? XUNLEI_AUTO_MAX : mode;
    }

    public static void setXunleiCap(Context ctx, int n) {
        // Negative values are raised to 0, so passing -1 stores follow mode, not auto mode.
        setMode(ctx, PanKind.XUNLEI, Math.max(MODE_FOLLOW, n));
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
