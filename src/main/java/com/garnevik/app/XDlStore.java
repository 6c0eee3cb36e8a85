/*
 * Persists the download task list to a JSON file in the app's private files directory and rebuilds
 * tasks from it. save copies XDl.ALL under its lock, serializes each eligible task with toJson,
 * and writes the result through a temp file and rename. restore runs at most once per process,
 * parses each entry with fromJson, and merges in only tasks whose id is not already present. Every
 * restored task comes back paused, so nothing resumes by itself after a restart. Both entry points
 * are synchronized on the class and swallow all errors, so a corrupt file gives an empty or
 * partial restore instead of a crash.
 */
package com.garnevik.app;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class XDlStore {
    static final String FILE = "xdl_tasks.json";
    private static final String TMP = FILE + ".tmp";
    /**
     * Set before the file is read, so a failed or partial restore is never retried in the same
     * process.
     */
    private static boolean restored;

    private XDlStore() {}

    /** 进程内只恢复一次；已存在同 id 的任务不会重复加入。 */
    static synchronized void restore(Context ctx) {
        if (restored || ctx == null) return;
        restored = true;
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            if (!f.exists()) return;
            JSONObject root = new JSONObject(readText(f));
            JSONArray arr = root.optJSONArray("tasks");
            if (arr == null) return;
            ArrayList<XDl.Task> loaded = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                try {
                    // Each entry is parsed in its own try, so one malformed task is dropped
                    // without losing the rest.
                    XDl.Task t = fromJson(ctx, arr.optJSONObject(i));
                    if (t != null) loaded.add(t);
                } catch (Throwable ignore) { }
            }
            synchronized (XDl.ALL) {
                // Walking backwards and inserting at index 0 keeps the saved order and puts
                // restored tasks ahead of tasks already in the list; for example, saved [A,B] with
                // live [C] becomes [A,B,C].
                for (int i = loaded.size() - 1; i >= 0; i--) {
                    XDl.Task t = loaded.get(i);
                    boolean exists = false;
                    for (XDl.Task e : XDl.ALL) if (e != null && e.id.equals(t.id)) { exists = true; break; }
                    if (!exists) XDl.ALL.add(0, t);
                }
            }
        } catch (Throwable ignore) { }
    }

    /** 保存任务列表；状态为 2、4、6 的任务不保存。 */
    static synchronized void save(Context ctx) {
        if (ctx == null) return;
        try {
            ArrayList<XDl.Task> ts;
            // Copying under the list lock lets serialization run without holding it while other
            // threads add or remove tasks.
            synchronized (XDl.ALL) { ts = new ArrayList<>(XDl.ALL); }
            JSONArray arr = new JSONArray();
            for (XDl.Task t : ts) {
                if (t == null) continue;
                try {
                    // Tasks without a job are also left out, and an exception while serializing
                    // one task drops only that task.
                    if (t.job == null) continue;
                    int s = t.job.state;
                    if (s == Dl.DONE || s == 6 || s == Dl.CANCELLED) continue;
                    arr.put(toJson(t));
                } catch (Throwable ignore) { }
            }
            JSONObject root = new JSONObject();
            // The version field is written, but restore never reads it.
            root.put("v", 1);
            root.put("tasks", arr);
            writeText(new File(ctx.getFilesDir(), FILE), root.toString());
        } catch (Throwable ignore) { }
    }

    private static JSONObject toJson(XDl.Task t) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", t.id);
        o.put("url", t.url == null ? "" : t.url);
        o.put("name", t.job.name == null ? "" : t.job.name);
        o.put("file", t.job.file == null ? "" : t.job.file);
        o.put("referer", t.referer == null ? "" : t.referer);
        o.put("ua", t.ua == null ? "" : t.ua);
        o.put("mime", t.mime == null ? "" : t.mime);
        o.put("media", t.job.media);
        o.put("fid", t.baiduFid == null ? "" : t.baiduFid);
        o.put("total", t.job.total);
        int s = t.job.state;
        o.put("state", s);
        o.put("autoPaused", t.autoPaused);
        // The error text goes through XErrors.redact, so key=value credentials and URL query
        // strings are masked before they reach disk.
        o.put("error", t.job.error == null ? "" : XErrors.redact(t.job.error));
        o.put("temp", t.temp == null ? "" : t.temp.getAbsolutePath());
        o.put("created", t.startedAt);
        o.put("active", t.activeMs);
        o.put("segs", t.segs);
        o.put("ranges", t.ranges);
        o.put("etag", t.etag == null ? "" : t.etag);
        o.put("lastModified", t.lastModified == null ? "" : t.lastModified);
        o.put("validator", t.validator == null ? "" : t.validator);
        // The two segment arrays are read together while holding the task's monitor.
        synchronized (t) {
            JSONArray ss = new JSONArray();
            JSONArray ds = new JSONArray();
            if (t.segSize != null) for (long v : t.segSize) ss.put(v);
            if (t.segDone != null) for (long v : t.segDone) ds.put(v);
            o.put("segSize", ss);
            o.put("segDone", ds);
        }
        return o;
    }

    private static XDl.Task fromJson(Context ctx, JSONObject o) throws Exception {
        if (o == null) return null;
        String url = o.optString("url", "");
        // Entries without a URL are discarded. Missing text fields fall back to defaults, and file
        // defaults to the name.
        if (TextUtils.isEmpty(url)) return null;
        String name = o.optString("name", "下载");
        String file = o.optString("file", name);
        String ref = o.optString("referer", "");
        String ua = o.optString("ua", "");
        String mime = o.optString("mime", "");
        String fid = o.optString("fid", "");
        boolean media = o.optBoolean("media", false);
        long total = o.optLong("total", 0L);
        // A missing state defaults to PAUSED, which takes the non-user-paused branch below.
        int state = o.optInt("state", XDl.PAUSED);
        String tempPath = o.optString("temp", "");
        File temp = TextUtils.isEmpty(tempPath) ? null : new File(tempPath);
        // 临时文件已不存在时不保留其路径。
        if (temp != null && !temp.exists()) temp = null;
        Dl.Job j = new Dl.Job(url, name, file, null, ref, ua, media, mime);
        j.total = total;
        XDl.Task t = new XDl.Task(j, null, ref, ua,
                TextUtils.isEmpty(fid) ? null : fid, o.optString("id", ""), o.optLong("created", System.currentTimeMillis()));
        // 构造之外的字段：temp/mime/诊断字段在这里恢复。
        t.temp = temp;
        t.mime = mime;
        t.activeMs = o.optLong("active", 0L);
        // The segment count is clamped to 0..16, so a stored 40 becomes 16 and -3 becomes 0.
        t.segs = Math.max(0, Math.min(16, o.optInt("segs", 0)));
        t.ranges = o.optBoolean("ranges", false);
        t.etag = o.optString("etag", "");
        t.lastModified = o.optString("lastModified", "");
        t.validator = o.optString("validator", "");
        // An entry without a validator derives one. A strong ETag wins; a weak one (prefix W/) or
        // none falls back to lastModified. For example, etag W/"x" with lastModified set yields
        // lastModified.
        if (TextUtils.isEmpty(t.validator))
            t.validator = !TextUtils.isEmpty(t.etag) && !t.etag.startsWith("W/") ? t.etag : t.lastModified;

        JSONArray ss = o.optJSONArray("segSize");
        JSONArray ds = o.optJSONArray("segDone");
        if (ss != null && ds != null) {
            // Only as many segments as both arrays cover are restored. Each done count is clamped
            // to 0..segSize, and the sum becomes the job's received bytes; for example, sizes
            // [100,100] with done [100,250] give done [100,100] and got 200.
            int n = Math.min(ss.length(), ds.length());
            t.segSize = new long[n];
            t.segDone = new long[n];
            long got = 0L;
            for (int i = 0; i < n; i++) {
                t.segSize[i] = ss.optLong(i, 0L);
                t.segDone[i] = Math.max(0L, Math.min(t.segSize[i], ds.optLong(i, 0L)));
                got += t.segDone[i];
            }
            j.got.set(got);
        }
        if (state == Dl.FAILED) {
            // 保存时为状态 3：恢复为用户暂停。
            j.state = Dl.FAILED; t.paused = true; t.userPaused = true;
        } else {
            // 其他状态一律恢复为状态 5 的暂停任务。
            j.state = XDl.PAUSED; t.paused = true; t.autoPaused = o.optBoolean("autoPaused", false)
                    || state == Dl.RUNNING || state == XDl.WAITING;
            t.userPaused = false;
        }
        // An empty stored error restores as null.
        j.error = TextUtils.isEmpty(o.optString("error", "")) ? null : o.optString("error", "");
        if (!TextUtils.isEmpty(fid)) {
            // A task with a fid gets the active account cookie when one is available; a failure to
            // fetch it leaves cookie unset.
            try { String c = XBaiduAccounts.activeCookie(ctx); if (!TextUtils.isEmpty(c)) t.cookie = c; }
            catch (Throwable ignore) { }
        }
        return t;
    }

    private static String readText(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            // The buffer is sized from the file length with a floor of 16 bytes, and reading stops
            // when it fills or the stream ends.
            int max = (int) Math.max(16L, f.length());
            byte[] b = new byte[max];
            int n = 0, r;
            while ((r = in.read(b, n, b.length - n)) > 0) {
                n += r;
                if (n >= b.length) break;
            }
            return new String(b, 0, n, "UTF-8");
        } finally {
            in.close();
        }
    }

    private static void writeText(File f, String s) throws Exception {
        // Writing to a sibling temp file and syncing it before the rename means a crash mid-write
        // leaves the previous file intact.
        File tmp = new File(f.getParentFile(), TMP);
        FileOutputStream out = new FileOutputStream(tmp, false);
        try {
            out.write(s.getBytes("UTF-8"));
            out.flush();
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (tmp.renameTo(f)) return;
        // If the rename fails, the target is deleted and the rename retried. If that also fails,
        // the content is written straight to the target and the temp file is removed.
        f.delete();
        if (tmp.renameTo(f)) return;
        FileOutputStream slow = new FileOutputStream(f, false);
        try {
            slow.write(s.getBytes("UTF-8"));
            slow.flush();
            slow.getFD().sync();
        } finally {
            slow.close();
        }
        tmp.delete();
    }
}
