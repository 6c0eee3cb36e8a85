/*
 * Downloads one HTTP resource per job into a private cache file, then publishes it to the shared
 * media or Downloads area. start puts the Job at the front of the shared ALL list and launches a
 * thread that runs run. run calls probe, which asks for byte 0 to learn the total length. It then
 * either streams sequentially with resume in single, or splits the length into n ranges, each
 * fetched by chunk into one preallocated file. If the ranged path leaves an error and the job was
 * not cancelled, progress is reset and single redoes the whole file. Workers report bytes through
 * the job's atomic counter and the first error through note; cancel sets stop and interrupts
 * whatever threads pool currently holds.
 */
package com.garnevik.app;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ============================================================
 * 网盘下载器（用 HttpURLConnection + 多线程分段）
 *
 * 直连字节流的下载：支持 Range 的文件按 512KB 一段，最多开 64 条连接并发拉；
 * 下完写相册（媒体）/公共下载（其它）。
 *
 * 设计：
 *  - 每个任务一个后台线程（入口），任务自己再按分段开子线程
 *  - 静态任务表 ALL：前台服务等都看同一份
 *  - 分段断了只重拉那一段剩下的部分，最多 4 次，等待逐次加长；
 *    分段整体失败就退回单线程重下
 * ============================================================
 */
final class Dl {

    /** 状态 */
    static final int RUNNING = 1;
    /**
     * running() treats every value other than RUNNING as finished, so trim may drop jobs in any of
     * these three end states.
     */
    static final int DONE = 2;
    static final int FAILED = 3;
    static final int CANCELLED = 4;

    /** 最多 64 条连接；每 512KB 一条，不超过 512KB 的文件只用一条 */
    static final int CONNS = 64;
    /**
     * Serves as the size threshold for using several connections and as the divisor for the
     * connection count: a 10 MB file gives 10240/512 = 20 connections, and anything over 32 MB
     * hits the CONNS cap.
     */
    private static final long BYTES_PER_CONN = 512L * 1024;

    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Shared limit: single uses it for whole attempts, chunk for failures on one range; the
     * backoff grows by 400 ms per failure.
     */
    private static final int MAX_TRY = 4;
    /** 最多保留 30 个已结束任务的记录 */
    private static final int KEEP_DONE = 30;
    /**
     * Subfolder under DCIM for media (under Music for audio on the MediaStore path), used by both
     * the MediaStore path and the direct-file path.
     */
    private static final String APP_FOLDER = "灵析助手";

    /** 全部任务（各处都看这一份表） */
    static final ArrayList<Job> ALL = new ArrayList<>();

    private Dl() {}

    /** 入口：开一个新任务，立即返回 */
    static Job start(Context ctx, String url, String name, String file,
                     String cookie, String referer, String ua,
                     boolean media, String mime) {
        // Only the application context reaches the worker thread, which can outlive the caller.
        Context app = ctx.getApplicationContext();
        Job job = new Job(url, name, file, cookie, referer, ua, media, mime);
        synchronized (ALL) {
            // Newest jobs go to index 0; trim runs under the same lock that DlService.tick takes
            // while reading the list.
            ALL.add(0, job);
            trim();
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Dl.run(app, job);
            }
        }, "dl-" + file);
        // pool holds the entry thread until multi swaps in the chunk threads, so cancel always
        // interrupts the current set.
        job.pool = new Thread[]{t};
        t.start();
        return job;
    }

    /** 删除已结束的历史记录到上限 */
    private static void trim() {
        int doneCount = 0;
        // Walks from the newest end (index 0) so the newest KEEP_DONE finished jobs survive, and
        // steps back after each removal to keep indices valid; with 32 finished jobs the two
        // oldest go. Running jobs are never counted or removed.
        for (int i = 0; i < ALL.size(); i++) {
            Job j = ALL.get(i);
            if (j.running()) continue;
            doneCount++;
            if (doneCount > KEEP_DONE) ALL.remove(i--);
        }
    }

    /** 把整条任务从表里拿出去 */
    static void forget(Job job) {
        // Does not cancel anything; a running job removed here keeps downloading but drops out of
        // the notification totals.
        synchronized (ALL) { ALL.remove(job); }
    }

    /** 算当前速度（粗滑动） */
    static void sample(Job job) {
        long now = System.currentTimeMillis();
        long got = job.got.get();
        // The first call only takes a snapshot; after that the rate is recomputed at most once per
        // 700 ms.
        if (job.lastAt == 0) {
            job.lastAt = now;
            job.lastGot = got;
            return;
        }
        long dt = now - job.lastAt;
        if (dt < 700) return;
        double sp = (got - job.lastGot) * 1000.0 / dt;
        // Exponential smoothing: a previous 1000 B/s and a new sample of 2000 B/s give 1000*0.6 +
        // 2000*0.4 = 1400 B/s; a non-positive previous value is replaced outright.
        job.bps = job.bps <= 0 ? sp : job.bps * 0.6 + sp * 0.4;
        job.lastAt = now;
        job.lastGot = got;
    }

    // ============================================================
    // 主流程：下到 app 缓存 → 导出到相册/公共下载
    // ============================================================

    private static void run(Context ctx, Job job) {
        try {
            // 本地缓存目录
            File base = ctx.getExternalFilesDir(null);
            if (base == null) base = ctx.getFilesDir();
            File dl = new File(base, "dl");
            if (!dl.exists()) dl.mkdirs();
            // The millisecond prefix keeps repeated downloads of the same name apart; inside
            // rejects names that resolve outside the dl folder.
            job.temp = inside(dl, System.currentTimeMillis() + "-" + job.file);

            // ---- 探测（netdisk 类型跳过；其它类发请求看总长度和是否支持 Range）
            long total = "netdisk".equals(job.ua) ? -1L : probe(job);
            // When ua is the literal "netdisk" or the probe fails, total stays -1 and the download
            // goes single-connection.
            if (total > 0) job.total = total;

            // ---- 决定分段数
            if ("netdisk".equals(job.ua) || total <= 0 || total <= BYTES_PER_CONN) {
                // 长度未知 / 文件太小：单线程顺拉
                job.threads = 1;
                single(job);
            } else {
                // Ceiling division: 1,300,000 bytes at 524,288 per connection gives (1,300,000 +
                // 524,287) / 524,288 = 3 connections.
                int n = (int) Math.min(CONNS, (total + BYTES_PER_CONN - 1) / BYTES_PER_CONN);
                // Here total already exceeds one slice, so the ceiling is at least 2 anyway.
                if (n < 2) n = 2;
                job.threads = n;
                try { multi(job, n, total); }
                catch (Throwable t) { note(job, t); }
                // 分段没救回 → 退到单线程兜底
                if (job.error != null && !job.stop) {
                    // Bytes counted by the failed ranged attempt are discarded so progress
                    // restarts at zero, and single rewrites the temp file from offset 0.
                    job.error = null;
                    job.got.set(0);
                    job.threads = 1;
                    single(job);
                }
            }
            // A cancelled job only deletes its partial file; its state stays as cancel set it.
            if (job.stop) { cleanup(job); return; }
            if (job.error != null) {
                job.state = FAILED;
                cleanup(job);
                return;
            }

            // ---- 导出
            // 已知总长度时把临时文件定到这个大小
            RandomAccessFile raf = new RandomAccessFile(job.temp, "rw");
            // Forces the file to exactly the known length, which also covers a fallback that wrote
            // into a file multi had preallocated.
            if (job.total > 0) raf.setLength(job.total);
            raf.close();
            export(ctx, job);
            job.state = DONE;
        } catch (Throwable t) {
            note(job, t);
            job.state = FAILED;
            cleanup(job);
        }
    }

    /** 探测：发 Range: bytes=0-0 看是不是 206 + 拿真实总长度 */
    private static long probe(Job job) {
        HttpURLConnection c = null;
        try {
            // Sends Range bytes=0-0; a 206 reply's Content-Range such as "bytes 0-0/734003" yields
            // 734003 from the text after the last slash.
            c = open(job, 0, 0);
            int code = c.getResponseCode();
            if (code == 206) {
                String cr = c.getHeaderField("Content-Range");
                if (cr != null) {
                    int i = cr.lastIndexOf('/');
                    if (i > 0) return Long.parseLong(cr.substring(i + 1).trim());
                }
            } else if (code == 200) {
                // A 200 means Range was ignored; getContentLength gives -1 when the length is
                // unknown, which selects single.
                return c.getContentLength();
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
        // An exception, any other status or a missing Content-Range all give -1.
        return -1;
    }

    // ============================================================
    // 单线程：长度未知 / 小文件
    // ============================================================

    private static void single(Job job) throws Throwable {
        Throwable last = null;
        // Byte offset already written; it persists across attempts, so a retry asks for
        // bytes=resumed- and seeks there.
        long resumed = 0;
        for (int attempt = 0; attempt < MAX_TRY && !job.stop; attempt++) {
            HttpURLConnection c = null;
            RandomAccessFile out = null;
            try {
                c = open(job, resumed, -1);
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                // 服务器忽略 Range 返 200 → 不能拼接，只能重头下
                if (resumed > 0 && code != 206) { resumed = 0; job.got.set(0); }
                // Only filled when the probe gave no length, as in the "netdisk" case or after a
                // failed probe.
                if (job.total < 0) job.total = c.getContentLength();
                out = new RandomAccessFile(job.temp, "rw");
                out.seek(resumed);
                InputStream in = c.getInputStream();
                byte[] buf = new byte[BUFFER_SIZE];
                // A read returning 0 or -1 ends the loop as complete; a stop mid-read also returns
                // normally, and run then checks stop.
                for (int n; !job.stop && (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                    resumed += n;
                    job.got.addAndGet(n);
                }
                in.close();
                out.close();
                return;   // 读完了
            } catch (Throwable t) {
                last = t;
                // Backoff is 400 ms times the attempt number: 400, 800, 1200, 1600.
                sleep(400L * (attempt + 1));
            } finally {
                if (out != null) try { out.close(); } catch (Throwable ignored) {}
                if (c != null) c.disconnect();
            }
        }
        // When every attempt failed, the last exception goes to run, which marks FAILED; when stop
        // ended the loop with no failure, this returns normally.
        if (last != null) throw last;
    }

    // ============================================================
    // 多线程：按段开子线程并发
    // ============================================================

    private static void multi(final Job job, int n, long total) throws Exception {
        // 先用 RandomAccessFile 一次性创建 + setLength，关掉；
        // 子线程再 open("rw") 定位写
        RandomAccessFile pre = new RandomAccessFile(job.temp, "rw");
        // Preallocating the full length means every range offset already exists before any chunk
        // thread seeks to it in its own RandomAccessFile.
        pre.setLength(total);
        pre.close();

        // Example: total 1,000,000 and n = 2 give slice 500,000, so ranges 0-499999 and
        // 500000-999999; the last range is clipped to total - 1.
        final long slice = (total + n - 1) / n;
        final Thread[] ts = new Thread[n];
        job.pool = ts;
        for (int i = 0; i < n; i++) {
            final long from = i * slice;
            final long to = Math.min(total - 1, from + slice - 1);
            // With a rounded-up slice a tail slot can start past the end; it is skipped and left
            // null, which the join loop allows.
            if (from > to) break;
            ts[i] = new Thread(new Runnable() {
                @Override public void run() { chunk(job, from, to); }
            }, "dl-c" + i);
            ts[i].start();
        }
        // Chunk failures are never thrown; they reach run only through job.error.
        for (int i = 0; i < n; i++) {
            if (ts[i] != null) join(ts[i]);
        }
    }

    private static void join(Thread t) {
        // With the flag set again, the next join throws at once, so after an interrupt multi
        // returns without waiting for the remaining chunks.
        try { t.join(); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 分段下：从 from 拉到 to；网络抖掉就只续那一段
     * （写文件用独立 RandomAccessFile seek + write，每次读前都检查 stop）
     */
    private static void chunk(Job job, long from, long to) {
        // failed counts exceptions and early stream ends alike; pos carries over, so each retry
        // only asks for pos-to.
        int failed = 0;
        long pos = from;
        while (pos <= to && !job.stop && failed < MAX_TRY) {
            HttpURLConnection c = null;
            RandomAccessFile out = null;
            try {
                c = open(job, pos, to);
                int code = c.getResponseCode();
                // A non-206 reply counts as a failure of this range; after MAX_TRY of them note
                // records the message, which leads run to fall back to single.
                if (code != 206) throw new IOException("服务器不支持分段（HTTP " + code + "）");
                out = new RandomAccessFile(job.temp, "rw");
                out.seek(pos);
                InputStream in = c.getInputStream();
                byte[] buf = new byte[BUFFER_SIZE];
                for (int n; !job.stop && pos <= to && (n = in.read(buf)) > 0; ) {
                    long can = to - pos + 1;
                    // Bytes past to are cut off so one range never spills into the next: pos =
                    // 500, to = 599 and n = 65536 writes only 100.
                    if (n > can) n = (int) can;
                    out.write(buf, 0, n);
                    pos += n;
                    job.got.addAndGet(n);
                }
                in.close();
                if (pos > to) return;   // 拿够了
                // The stream ended early without an exception: this counts as a failure and
                // retries from pos at once, with no backoff sleep.
                failed++;
            } catch (Throwable t) {
                failed++;
                if (failed >= MAX_TRY) { note(job, t); return; }
                sleep(failed * 400L);
            } finally {
                if (out != null) try { out.close(); } catch (Throwable ignored) {}
                if (c != null) c.disconnect();
            }
        }
        // 没拿完也没标错：状态没错就标一下，让外层兜底重做
        if (pos <= to && !job.stop && job.error == null) {
            job.error = "连接断了，这一段没下完";
        }
    }

    // ============================================================
    // 开连接 + 跟重定向 + 加 headers
    // ============================================================

    private static HttpURLConnection open(Job job, long from, long to) throws Exception {
        String url = job.url;
        // Follows redirects by hand, resending Range, Cookie, Referer and User-Agent each time; a
        // relative Location is resolved against the current URL.
        for (int i = 0; i <= 5; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Range：分段时发指定区间，整段时从断点（0 就不发）
            if (to >= 0) c.setRequestProperty("Range", "bytes=" + from + "-" + to);
            else if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
            // A null or empty cookie, referer or ua is simply not sent.
            if (!isEmpty(job.cookie)) c.setRequestProperty("Cookie", job.cookie);
            if (!isEmpty(job.referer)) c.setRequestProperty("Referer", job.referer);
            if (!isEmpty(job.ua)) c.setRequestProperty("User-Agent", job.ua);
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(false);   // 跟重定向自己跟，能看到 Location
            c.setUseCaches(false);
            // Reading the status here sends the request, so callers receive a connection whose
            // response is already in.
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location");
                // A redirect status without Location is returned as is; callers then treat it as
                // non-2xx or non-206.
                if (loc == null || loc.isEmpty()) return c;
                url = new URL(new URL(url), loc).toString();
                c.disconnect();
                continue;
            }
            return c;
        }
        // Reached after six redirect responses in a row.
        throw new IOException("重定向次数太多（>5）");
    }

    private static boolean isEmpty(String s) { return s == null || s.length() == 0; }

    // ============================================================
    // 导出到系统相册（媒体）/公共下载（其它）
    // ============================================================

    private static void export(Context ctx, Job job) throws Exception {
        if (Build.VERSION.SDK_INT >= 29) {
            // Android 10+：MediaStore
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, job.file);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, job.mime);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel(job.mime, job.media));
            // IS_PENDING = 1 hides the entry from other apps while bytes are copied; it is cleared
            // once the copy finishes.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = ctx.getContentResolver().insert(collection(job.mime, job.media), cv);
            if (uri == null) throw new IOException("相册不收这个文件");
            try (OutputStream os = ctx.getContentResolver().openOutputStream(uri);
                 FileInputStream fis = new FileInputStream(job.temp)) {
                if (os == null) throw new IOException("写不进相册");
                byte[] b = new byte[BUFFER_SIZE];
                for (int n; (n = fis.read(b)) > 0;) os.write(b, 0, n);
                os.flush();
            } catch (Exception e) {
                // Both streams are closed by now; the half-written pending entry is dropped.
                ctx.getContentResolver().delete(uri, null, null);
                throw e;
            }
            ContentValues upd = new ContentValues();
            upd.put(MediaStore.MediaColumns.IS_PENDING, 0);
            ctx.getContentResolver().update(uri, upd, null, null);
            // On this path only uri is set; path stays null.
            job.uri = uri;
        } else {
            // Android 9-
            File dstDir = publicDir(job.media);
            File dst = inside(dstDir, job.file);
            // An existing file of the same name is replaced; if it cannot be deleted, run marks
            // the job FAILED and deletes the temp file.
            if (dst.exists() && !dst.delete())
                throw new IOException("同名文件正在被占用");
            // On success the temp file has moved, so the delete at the end finds nothing to
            // remove.
            if (!job.temp.renameTo(dst)) {
                // 改名失败：字节拷贝兜底
                try (FileInputStream fis = new FileInputStream(job.temp);
                     FileOutputStream fos = new FileOutputStream(dst)) {
                    byte[] b = new byte[BUFFER_SIZE];
                    for (int n; (n = fis.read(b)) > 0;) fos.write(b, 0, n);
                    fos.flush();
                }
            }
            job.path = dst.getAbsolutePath();
            // Registers the file with the media scanner so gallery apps list it.
            MediaScannerConnection.scanFile(ctx, new String[]{job.path}, null, null);
        }
        if (job.temp != null) job.temp.delete();
    }

    /** Audio media goes under Music, since the audio collection takes no DCIM path. */
    static String rel(String mime, boolean media) {
        return media
                ? ((mime != null && mime.startsWith("audio/") ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_DCIM) + "/" + APP_FOLDER)
                : Environment.DIRECTORY_DOWNLOADS;
    }

    /**
     * Media picks its collection by MIME prefix; media with a null or other MIME such as
     * application/octet-stream goes to the video collection, and non-media goes to Downloads.
     */
    static Uri collection(String mime, boolean media) {
        if (media && mime != null) {
            if (mime.startsWith("video/"))
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            if (mime.startsWith("audio/"))
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if (mime.startsWith("image/"))
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        if (media) return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    }

    /**
     * Used only below API 29, where the file is written by direct path on external storage.
     */
    static File publicDir(boolean media) {
        File root = Environment.getExternalStorageDirectory();
        File out = media
                ? new File(new File(root, Environment.DIRECTORY_DCIM), APP_FOLDER)
                : new File(root, Environment.DIRECTORY_DOWNLOADS);
        if (!out.exists()) out.mkdirs();
        return out;
    }

    private static void cleanup(Job job) {
        // temp is null if run failed before assigning it.
        if (job.temp != null) job.temp.delete();
    }

    /** 在 dir 下按 name 建文件，解析后必须仍落在 dir 里面 */
    private static File inside(File dir, String name) throws IOException {
        // Canonical paths resolve ".." and links, so a name like "../x" lands outside dir and is
        // rejected; the trailing separator stops a sibling such as "dl2" passing as a prefix of
        // "dl".
        File f = new File(dir, name);
        String d = dir.getCanonicalPath();
        String p = f.getCanonicalPath();
        if (!p.startsWith(d.endsWith(File.separator) ? d : d + File.separator))
            throw new IOException("文件名不合法");
        return f;
    }

    /**
     * Static synchronized, so chunk threads of all jobs share one lock; only the first message per
     * job is kept, with toString used when the message is empty.
     */
    private static synchronized void note(Job job, Throwable t) {
        if (job.error != null) return;
        String msg = t.getMessage();
        job.error = (msg == null || msg.length() == 0) ? t.toString() : msg;
    }

    private static void sleep(long ms) {
        // When cancel interrupts a sleeping worker, the sleep returns early and the worker's loop
        // then sees stop.
        try { Thread.sleep(ms); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // ============================================================
    // 任务对象
    // ============================================================

    static final class Job {
        /**
         * Fixed at construction; ua also acts as a mode switch when it equals "netdisk", and is
         * still sent as User-Agent.
         */
        final String url, name, file, cookie, referer, ua, mime;
        final boolean media;
        /**
         * Chunk threads add to it concurrently; run resets it to 0 before a fallback.
         */
        final AtomicLong got = new AtomicLong();
        /**
         * Stays -1 until the probe or a single-thread response supplies a length.
         */
        volatile long total = -1;
        volatile int state = RUNNING;
        volatile int threads;
        volatile String error, path;
        volatile Uri uri;
        volatile double bps;
        /** 算瞬时速度用的快照 */
        volatile long lastAt, lastGot;

        /**
         * Every worker loop reads it; only cancel sets it.
         */
        private volatile boolean stop;
        private File temp;
        private Thread[] pool;

        Job(String url, String name, String file, String cookie,
            String referer, String ua, boolean media, String mime) {
            this.url = url;
            this.name = name;
            this.file = file;
            this.cookie = cookie;
            this.referer = referer;
            this.ua = ua;
            this.media = media;
            this.mime = mime;
        }

        long done() { return got.get(); }
        boolean running() { return state == RUNNING; }

        /** 取消：连接 + 重试都尽快断 */
        void cancel() {
            // stop is set first so loops exit even when the interrupt lands outside a blocking
            // call; a job that already ended keeps its end state.
            stop = true;
            if (state == RUNNING) state = CANCELLED;
            Thread[] pool = this.pool;
            if (pool != null) {
                for (int i = 0; i < pool.length; i++)
                    if (pool[i] != null) pool[i].interrupt();
            }
        }
    }
}
