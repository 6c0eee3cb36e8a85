/*
 * Holds the failure record for one download. Download threads overwrite volatile fields with the
 * latest stage, HTTP status, segment range, timings and error, and append to a bounded event log
 * guarded by lock. report() renders it all into one text block. The usual order is the
 * constructor, then plan, then for each request beginAttempt, headersDone, firstByte and read.
 * http, fail, retryLater and throttle record problems as they occur. Free text is flattened to one
 * line and capped; bodies and error messages are redacted before they are stored, and the whole
 * report is redacted again.
 */
package com.garnevik.app;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

// 单个下载任务的失败现场。只记录排查真正需要的信息：请求/重试、分片、阶段、读取时间。
final class XDlDiag {
    /**
     * The log holds 100 events, but report prints only the newest 80.
     */
    private static final int MAX_EVENTS = 100;
    private static final int MAX_EVENT_CHARS = 220;
    private static final int MAX_HINT_CHARS = 180;

    /**
     * Both appends and report's iteration hold lock, so the list is never walked while it is being
     * trimmed.
     */
    private final ArrayList<String> events = new ArrayList<String>();
    private final Object lock = new Object();
    private final long startedAt;

    volatile String host = "";
    volatile String ext = "";
    volatile String stage = "init";
    volatile int http = 0;
    volatile String retryAfter = "";
    volatile String httpHint = "";
    volatile String exception = "";
    volatile String message = "";

    volatile int threads = 0;
    volatile int segment = -1;
    volatile int segments = 0;
    volatile long rangeFrom = -1L;
    volatile long rangeTo = -1L;
    volatile int attempt = 0;
    volatile int retries = 0;

    volatile long dnsMs = -1L;
    volatile long headersMs = -1L;
    volatile long firstByteMs = -1L;
    volatile long lastReadAt = 0L; // System.currentTimeMillis()
    volatile long lastReadBytes = 0L;
    volatile String systemState = "";

    /**
     * System.nanoTime() at the start of the current attempt; firstByte measures from it.
     */
    private volatile long requestAt = 0L;

    XDlDiag(long startedAt, String url, String fileName) {
        // A non-positive start time is replaced with now, so event offsets never count from the
        // epoch.
        this.startedAt = startedAt <= 0 ? System.currentTimeMillis() : startedAt;
        this.host = hostOf(url);
        this.ext = extOf(fileName);
    }

    void stage(String value) {
        // Null, empty and unchanged values are ignored, so the log records only real stage
        // changes.
        if (value == null || value.length() == 0 || value.equals(stage)) return;
        stage = value;
        event("stage", value);
    }

    void event(String name, String detail) {
        // An event 1234 ms after start with detail "x" becomes "+1.234s name x".
        String line = "+" + seconds(System.currentTimeMillis() - startedAt) + "s "
                + safe(name, 40);
        String text = safe(detail, MAX_EVENT_CHARS);
        if (text.length() > 0) line += " " + text;
        synchronized (lock) {
            events.add(line);
            while (events.size() > MAX_EVENTS) events.remove(0);
        }
    }

    void plan(int segs, boolean useRanges) {
        segments = Math.max(0, segs);
        // Thread count starts equal to the segment count; beginAttempt later overwrites both with
        // the live values.
        threads = Math.max(0, segs);
        event("plan", "segments=" + segments + " ranges=" + useRanges);
    }

    void beginAttempt(int segment, long from, long to, int threads, int segments) {
        int attempt;
        synchronized (lock) { attempt = ++this.attempt; }
        this.segment = segment;
        this.rangeFrom = from;
        this.rangeTo = to;
        this.threads = threads;
        this.segments = segments;
        requestAt = System.nanoTime();
        // Reset on every attempt so the report shows the timing of the latest request, not an
        // earlier one.
        headersMs = -1L;
        firstByteMs = -1L;
        // A negative segment marks a probe request with no range. Segments are shown 1-based, so
        // segment 0 of 4 prints "seg=1/4".
        String where = segment >= 0
                ? "seg=" + (segment + 1) + "/" + Math.max(1, segments)
                + " range=" + from + "-" + to
                : "probe";
        event("attempt #" + attempt, where + " threads=" + Math.max(0, threads));
    }

    void headersDone(int code, long ms) {
        headersMs = Math.max(0L, ms);
        http = code;
        event("headers", "http=" + code + " " + headersMs + "ms");
    }

    void firstByte() {
        // Only the first call after beginAttempt records a value, because beginAttempt resets the
        // field to -1.
        if (firstByteMs >= 0) return;
        // Converts nanoseconds to milliseconds; if no attempt ever began, requestAt is 0 and the
        // value is 0.
        firstByteMs = requestAt <= 0 ? 0L
                : Math.max(0L, (System.nanoTime() - requestAt) / 1000000L);
        event("first-byte", firstByteMs + "ms");
    }

    void read(long got) {
        // Writes no event, so it stays cheap enough to call on every read.
        lastReadAt = System.currentTimeMillis();
        lastReadBytes = got;
    }

    void http(int code, String retry, String body) {
        http = code;
        retryAfter = safe(retry, 40);
        // The body is redacted first and then capped at 180 characters.
        httpHint = safe(XErrors.redact(body), MAX_HINT_CHARS);
        event("http", "code=" + code
                + (retryAfter.length() > 0 ? " retry-after=" + retryAfter : "")
                + (httpHint.length() > 0 ? " body=" + httpHint : ""));
    }

    void fail(Throwable error) {
        if (error == null) return;
        String name = error.getClass() == null ? "Throwable" : error.getClass().getSimpleName();
        if (TextUtils.isEmpty(name)) name = error.getClass().getName();
        String text = error.getMessage();
        // Falls back to the class name when there is no message, so the error line is never empty.
        if (TextUtils.isEmpty(text)) text = name;
        exception = safe(name, 80);
        message = safe(XErrors.redact(text), 300);
        event("error", exception + ": " + message);
    }

    void retryLater() {
        int n;
        synchronized (lock) { n = ++retries; }
        event("retry", "第 " + n + " 次等待后重试");
    }

    void throttle(int nextThreads, long cooldownMs) {
        // Sets the field directly instead of calling stage(), so the throttle event stands in for
        // a separate stage event.
        stage = "throttle";
        event("throttle", "next=" + nextThreads + " threads cooldown="
                + Math.max(1L, cooldownMs / 1000L) + "s");
    }

    void system(String text) {
        systemState = safe(text, 220);
        event("system", systemState);
    }

    void dns(long ms) {
        dnsMs = Math.max(0L, ms);
    }

    String report(Context c, XDl.Task task) {
        Dl.Job j = task == null ? null : task.job;
        StringBuilder b = new StringBuilder();
        b.append("【下载任务诊断】\n");
        b.append(XErrors.deviceHeader(c));
        b.append("任务: ").append(safe(j == null ? "" : j.name, 120)).append('\n');
        b.append("文件: ").append(safe(j == null ? "" : j.file, 120)).append('\n');
        b.append("地址: ").append(host.length() == 0 ? "(未知)" : host);
        if (ext.length() > 0) b.append(" / .").append(ext);
        b.append('\n');
        b.append("状态: ").append(stateName(j == null ? 0 : j.state));
        if (task != null && j != null && j.total > 0) {
            // Treats task.percent() as tenths of a percent, so 456 prints "45.6%".
            b.append("  ").append(task.percent() / 10).append('.')
                    .append(task.percent() % 10).append('%');
        }
        b.append('\n');
        if (j != null) {
            long got = j.got == null ? 0L : j.got.get();
            b.append("大小: ").append(j.total > 0 ? XDl.bytes(j.total) : "未知")
                    .append("  已下载: ").append(XDl.bytes(got));
            if (j.total > 0) {
                b.append("  剩余: ").append(XDl.bytes(Math.max(0L, j.total - got)));
            }
            b.append('\n');
            if (!TextUtils.isEmpty(j.error)) {
                b.append("用户提示: ").append(safe(XErrors.redact(j.error), 300)).append('\n');
                // Classifies the error only when the job has error text, using the provider
                // matched from the task URL.
                XProviderError route = XProviderError.of(
                        XProviders.ofUrl(task == null ? "" : task.url), new Exception(j.error));
                b.append("错误分类: ").append(route.kindName()).append('\n');
            }
        }
        // Uses task.segs when neither plan nor beginAttempt has recorded a positive count.
        b.append("线程: ").append(threads > 0 ? threads : (task == null ? 0 : task.segs))
                .append("  分段: ").append(segments > 0 ? segments : (task == null ? 0 : task.segs))
                .append('\n');
        if (segment >= 0 || rangeFrom >= 0) {
            b.append("当前分片: ");
            if (segment >= 0) b.append('#').append(segment + 1).append('/').append(Math.max(1, segments));
            if (rangeFrom >= 0) b.append("  range=").append(rangeFrom).append('-').append(rangeTo);
            b.append('\n');
        }
        b.append("阶段: ").append(stage).append('\n');
        if (task != null) b.append("资源校验: 已关闭（兼容更新源）\n");
        if (http > 0) {
            b.append("HTTP: ").append(http);
            if (retryAfter.length() > 0) b.append("  Retry-After: ").append(retryAfter);
            b.append('\n');
            if (httpHint.length() > 0) {
                b.append("响应片段: ").append(httpHint).append('\n');
            }
        }
        if (exception.length() > 0) {
            b.append("异常: ").append(exception);
            if (message.length() > 0) b.append(": ").append(message);
            b.append('\n');
        }
        b.append("请求次数: ").append(attempt).append("  重试: ").append(retries).append('\n');
        if (dnsMs >= 0) b.append("DNS: ").append(dnsMs).append("ms\n");
        if (headersMs >= 0) b.append("连接/响应头: ").append(headersMs).append("ms\n");
        if (firstByteMs >= 0) b.append("首字节: ").append(firstByteMs).append("ms\n");
        // Seconds since the last read, which shows whether the download stalled.
        if (lastReadAt > 0) {
            b.append("最近读取: ")
                    .append(Math.max(0L, (System.currentTimeMillis() - lastReadAt) / 1000L))
                    .append("秒前  已收: ").append(XDl.bytes(lastReadBytes)).append('\n');
        }
        if (systemState.length() > 0) b.append("系统下载: ").append(systemState).append('\n');
        appendDisk(b);
        b.append("隐私: 不含 Cookie；地址只保留域名和扩展名；动态参数已脱敏。\n");
        b.append("事件:\n");
        synchronized (lock) {
            for (int i = Math.max(0, events.size() - 80); i < events.size(); i++) {
                b.append(events.get(i)).append('\n');
            }
        }
        if (task != null) b.append("耗时: ").append(XDl.duration(task.elapsedMs())).append('\n');
        // Caps the report at 14000 characters plus a truncation marker, then redacts the whole
        // text.
        return XErrors.redact(trim(b.toString(), 14000));
    }

    private void appendDisk(StringBuilder b) {
        try {
            // Free space of the app's external files directory, or of internal storage if that is
            // missing. Any failure just leaves the line out.
            Context c = XDl.context();
            if (c == null) return;
            File dir = c.getExternalFilesDir(null);
            if (dir == null) dir = c.getFilesDir();
            if (dir == null) return;
            b.append("剩余磁盘: ").append(XDl.bytes(dir.getUsableSpace())).append('\n');
        } catch (Throwable ignore) {
        }
    }

    private static String stateName(int state) {
        switch (state) {
            case Dl.RUNNING: return "下载中";
            case Dl.DONE: return "已完成";
            case Dl.FAILED: return "失败";
            case Dl.CANCELLED: return "已取消";
            case XDl.PAUSED: return "已暂停";
            case 6: return "系统下载";
            // Unknown state codes are printed as a number instead of failing.
            default: return "状态 " + state;
        }
    }

    private static String hostOf(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            String host = Uri.parse(url).getHost();
            return host == null ? "" : host.toLowerCase(Locale.US);
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static String extOf(String file) {
        if (TextUtils.isEmpty(file)) return "";
        try {
            int at = file.lastIndexOf('.');
            // A name with no dot, a leading dot such as ".bashrc", or a trailing dot gives no
            // extension.
            if (at <= 0 || at >= file.length() - 1) return "";
            String ext = file.substring(at + 1).toLowerCase(Locale.US);
            // Keeps at most 12 characters and only a to z and 0 to 9, so "MP4?x=1" gives "mp4x1".
            if (ext.length() > 12) ext = ext.substring(0, 12);
            StringBuilder safe = new StringBuilder();
            for (int i = 0; i < ext.length(); i++) {
                char ch = ext.charAt(i);
                if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) safe.append(ch);
            }
            return safe.toString();
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static String safe(String text, int max) {
        if (text == null) return "";
        String one = text.replace('\r', ' ').replace('\n', ' ').trim();
        // Over-long text is cut at max and gets an ellipsis, so the result can be max plus one
        // characters.
        return one.length() > max ? one.substring(0, max) + "…" : one;
    }

    private static String trim(String text, int max) {
        if (text == null) return "";
        return text.length() > max ? text.substring(0, max) + "\n…(已截断)" : text;
    }

    private static String seconds(long ms) {
        long v = Math.max(0L, ms);
        // 61005 ms formats as "61.005".
        return String.format(Locale.US, "%d.%03d", v / 1000L, v % 1000L);
    }

    static String now() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
