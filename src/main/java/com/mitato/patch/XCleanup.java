/*
 * Deletes Xunlei files that are waiting for cleanup, on background daemon threads. Pending records
 * are one JSON object string in the gezi_prefs preferences, mapping a fid to the file id to
 * delete. cleanup handles the record of one task, and retry walks all records. Both paths read a
 * record with peek, pass it to delete, and call confirm to drop it only when delete returns true,
 * so a failed or skipped delete leaves the record for a later retry.
 */
package com.mitato.patch;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitato.downloader.core.LinkContext;
import com.mitato.downloader.core.PanKind;
import com.mitato.downloader.data.Prefs;
import com.mitato.downloader.engine.DownloadTask;
import com.mitato.downloader.net.XunleiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 迅雷转存文件的后台删除
 *  - 待删记录以 fid -> 文件 id 的 JSONObject 整体存放在 prefs 中；
 *  - 删除成功后立刻从 prefs 移除该记录；
 *  - 删除结果以 deleteFiles 的返回值为准。
 */
public final class XCleanup {

    private XCleanup() {}

    private static final String PREFS = "gezi_prefs";
    private static final String KEY = "xunlei_pending_cleanup";

    /** 防止同一时刻多个后台线程并发重试。 */
    private static final AtomicBoolean retrying = new AtomicBoolean(false);

    /**
     * 若该任务的 fid 有待删记录，则在后台删除。
     */
    public static void cleanup(Context ctx, DownloadTask task) {
        if (ctx == null || task == null) return;
        LinkContext link = task.getLink();
        if (link == null || link.getKind() != PanKind.XUNLEI) return;
        final String pwdId = link.getPwdId();
        if (pwdId == null || pwdId.length() == 0) return;
        final String fid = link.getFid();
        if (fid == null || fid.length() == 0) return;

        // The record is peeked on the caller thread, so a task with no pending record never starts
        // a thread.
        final String stored = peek(ctx, fid);
        if (stored.length() == 0) return;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                if (delete(ctx, stored)) confirm(ctx, fid);
            }
        }, "gezi-cleanup");
        t.setDaemon(true);
        t.start();
    }

    /**
     * 在后台逐条删除所有待删记录，同一时刻只运行一个。
     */
    public static void retry(Context ctx) {
        if (ctx == null) return;
        if (!retrying.compareAndSet(false, true)) return; // 上一次重试还没跑完，不重复拉起
        Context app = ctx.getApplicationContext();

        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject all = read(app);
                    List<String> keys = new ArrayList<>();
                    for (Iterator<String> it = all.keys(); it.hasNext();) keys.add(it.next());
                    for (String fk : keys) {
                        // Each record is read again instead of being taken from the snapshot,
                        // because a concurrent cleanup may already have removed it; in that case
                        // stored is empty and the key is skipped.
                        final String stored = peek(app, fk);
                        if (stored.length() == 0) continue;
                        if (delete(app, stored)) confirm(app, fk);
                        // An interrupt ends the loop early and leaves the remaining records in
                        // place.
                        try { Thread.sleep(400); } catch (InterruptedException e) {
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    // Cleared even when the loop throws; without this, retry could never start
                    // again.
                    retrying.set(false);
                }
            }
        }, "gezi-cleanup-retry");
        t.setDaemon(true);
        t.start();
    }

    private static boolean delete(Context ctx, String fileId) {
        try {
            String token = Prefs.INSTANCE.cookie(ctx, PanKind.XUNLEI);
            // With no stored Xunlei cookie the delete reports false, so the record stays pending.
            if (token == null || token.length() == 0) return false;
            XunleiClient client = new XunleiClient(ctx.getApplicationContext(), token);
            return client.deleteFiles(Collections.singletonList(fileId));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized JSONObject read(Context ctx) {
        // A missing key gives an empty object. Unparseable content also gives an empty object, so
        // peek returns an empty string and nothing is deleted.
        String raw = sp(ctx).getString(KEY, "{}");
        try {
            return new JSONObject(raw == null ? "{}" : raw);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static synchronized String peek(Context ctx, String fid) {
        String v = read(ctx).optString(fid, "");
        return v == null ? "" : v;
    }

    private static synchronized void confirm(Context ctx, String fid) {
        // Reads the latest stored object under the class lock, so removing one fid keeps every
        // other record; a fid that is already gone does nothing.
        JSONObject all = read(ctx);
        if (!all.has(fid)) return;
        all.remove(fid);
        sp(ctx).edit().putString(KEY, all.toString()).apply();
    }
}
