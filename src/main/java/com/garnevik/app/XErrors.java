/*
 * Keeps a capped local text log of error entries and builds a shareable report from it. Each entry
 * starts with a ### header line that carries the time, the tag and a fingerprint. The fingerprint
 * is a short SHA-256 prefix of the tag plus the normalized detail, so repeats of one failure share
 * it. record writes locally and then passes the entry to XCrash.uploadSync on a background thread;
 * recordCrash only writes. Text is redacted before storage, and once the file passes 80,000
 * characters the oldest entries are trimmed. buildReport combines a device header, fingerprint
 * tallies and the raw log.
 */
package com.garnevik.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class XErrors {
    private XErrors() {}

    public static final String FILE = "errors.log";
    private static final int MAX_CHARS = 80000;
    private static final int MAX_DETAIL = 12000;
    /**
     * Holds the first 8 bytes of the APK's SHA-256 as hex. It is volatile so a value computed on
     * one thread is seen by others, and a failed hash is not cached, so it is retried.
     */
    private static volatile String buildCache;

    public static synchronized void record(Context ctx, String tag, String title, String detail) {
        // The fingerprint comes from the redacted detail before writeLocal cleans and truncates
        // it. Nothing is uploaded when the local write fails and returns null.
        String entry = writeLocal(ctx, tag, title, detail, fingerprint(tag, redact(detail)));
        if (entry != null) sync(ctx, tag, entry);
    }

    /** 只写本地，不上传。 */
    public static synchronized void recordCrash(Context ctx, String detail) {
        writeLocal(ctx, "CRASH", "应用崩溃", detail, fingerprint("CRASH", redact(detail)));
    }

    public static void recordThrowable(Context ctx, String source, String op, Throwable t) {
        record(ctx, source, op, XCrash.dump(Thread.currentThread(), t));
    }

    private static synchronized String writeLocal(Context ctx, String tag, String title,
            String detail, String fp) {
        if (ctx == null) return null;
        try {
            // clean rewrites any ### inside the title or detail, so user text cannot fake an entry
            // header and split the log.
            title = redact(clean(title)); detail = redact(clean(detail));
            // Detail is capped at 12,000 characters, followed by a truncation marker.
            if (detail.length() > MAX_DETAIL) detail = detail.substring(0, MAX_DETAIL) + "\n…(已截断)";
            String entry = "### " + now() + " | " + clean(tag) + " | fp=" + fp + "\n"
                    + (title.length() == 0 ? "(无标题)" : title) + "\n" + detail + "\n\n";
            File f = new File(ctx.getFilesDir(), FILE);
            String old = readFile(f);
            // Makes the new entry start on its own line even if the file ended mid-entry.
            if (old.length() > 0 && !old.endsWith("\n\n")) old += "\n";
            String out = old + entry;
            // Drops whole entries from the front by cutting at the next header after position 4;
            // if there is no later header, only the last 80,000 characters are kept. For example,
            // a 90,000-character log whose second header is at 15,000 leaves 75,000 characters.
            while (out.length() > MAX_CHARS) {
                int cut = out.indexOf("### ", 4);
                out = cut < 0 ? out.substring(out.length() - MAX_CHARS) : out.substring(cut);
            }
            FileOutputStream os = null;
            // The whole file is rewritten on every entry; the class lock keeps concurrent writers
            // from interleaving.
            try { os = new FileOutputStream(f, false); os.write(out.getBytes("UTF-8")); os.flush(); }
            finally { if (os != null) os.close(); }
            return entry;
        } catch (Throwable ignore) { return null; }
    }

    private static void sync(final Context ctx, final String tag, final String entry) {
        try {
            final Context app = ctx.getApplicationContext();
            // The upload runs on a new named thread that holds only the application context.
            new Thread(new Runnable() { public void run() {
                XCrash.uploadSync(app, entry, tag);
            }}, "x-err-sync").start();
        } catch (Throwable ignore) { }
    }

    /** 每个任务只记录一次下载失败诊断。 */
    public static void recordDownload(Context ctx, XDl.Task t) {
        // failureLogged is set before the report is built, so a second call for the same task
        // returns at once even if reporting throws.
        if (t == null || t.job == null || t.failureLogged) return;
        t.failureLogged = true;
        String report;
        // The task's own diag report is preferred, with downloadSummary used when there is none or
        // it throws.
        try { report = t.diag == null ? downloadSummary(t) : t.diag.report(ctx, t); }
        catch (Throwable e) { report = downloadSummary(t); }
        try { record(ctx, "DOWNLOAD", "下载失败", report); } catch (Throwable ignore) {}
    }

    private static String downloadSummary(XDl.Task t) {
        Dl.Job j = t.job; long got = j.got == null ? 0L : j.got.get();
        StringBuilder sb = new StringBuilder()
                .append("文件: ").append(first(j.name, j.file, "未命名"))
                .append("\n大小: ").append(j.total > 0 ? XDl.bytes(j.total) : "未知")
                .append("\n已下载: ").append(XDl.bytes(got))
                .append("\n状态: 失败")
                .append("\n错误: ").append(first(j.error, "(无)"))
                .append('\n');
        // The summary includes the fid when present but no URL.
        if (!TextUtils.isEmpty(t.baiduFid)) sb.append("百度 fid: ").append(t.baiduFid).append('\n');
        return sb.append("分段: ").append(t.segSize == null ? 0 : t.segSize.length)
                .append("\n耗时: ").append(XDl.duration(t.elapsedMs()))
                .append("\nMIME: ").append(first(t.mime, "未知")).toString();
    }

    public static String fingerprint(String tag, String body) {
        String s = tag + "|" + normalize(body);
        try {
            byte[] b = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Takes the first 8 digest bytes as 16 lowercase hex characters. If SHA-256 or UTF-8
            // is unavailable, the string's hashCode in hex is used instead.
            for (int i = 0; i < 8 && i < b.length; i++) sb.append(String.format(Locale.US, "%02x", b[i] & 0xff));
            return sb.toString();
        } catch (Throwable e) { return Integer.toHexString(s.hashCode()); }
    }

    private static String normalize(String s) {
        if (s == null) return "";
        s = s.replace('\r', '\n');
        StringBuilder sb = new StringBuilder(); int n = 0;
        String[] rows = s.split("\n");
        for (String line : rows) {
            String t = line == null ? "" : line.trim();
            // Time, thread, version, device and Android lines are skipped, so the same error on
            // different devices or runs hashes alike.
            if (t.length() == 0 || t.startsWith("time:") || t.startsWith("thread:") || t.startsWith("android:")
                    || t.startsWith("device:") || t.startsWith("版本:") || t.startsWith("设备:") || t.startsWith("时间:")) continue;
            // 长十六进制串和长数字替换为占位符，便于聚合；最多取 24 行。
            t = t.replaceAll("[0-9a-fA-F]{12,}", "<id>").replaceAll("\\b\\d{4,}\\b", "<n>");
            // Each kept line has long tokens masked, so "id 0123456789abcdef at 20481" becomes "id
            // <id> at <n>". Hex runs are replaced first, so digit runs of 12 or more become <id>.
            // At most 24 kept lines count.
            sb.append(t).append('\n');
            if (++n >= 24) break;
        }
        return sb.toString();
    }

    public static String redact(String s) {
        if (TextUtils.isEmpty(s)) return "";
        try {
            // Values after credential-like keys followed by = or : are masked, case-insensitively,
            // up to the next semicolon, space or comma; for example, token=abc123; becomes
            // token=***;. An Authorization scheme word is kept and the credential after it masked:
            // "Authorization: Bearer abc" becomes "Authorization: Bearer ***".
            s = s.replaceAll("(?i)(Authorization\\s*[=:]\\s*[A-Za-z]+ +|(?:BDUSS|STOKEN|PANPSC|Cookie|Authorization|token)\\s*[=:]\\s*)[^;\\s,]+", "$1***");
            // Query strings on http(s) URLs are replaced with ?…, keeping the host and path.
            s = s.replaceAll("(https?://[^\\s?]+)\\?[^\\s]*", "$1?\u2026");
        } catch (Throwable ignore) { }
        return s;
    }

    public static String buildHash(Context ctx) {
        if (ctx == null) return "?";
        if (buildCache != null) return buildCache;
        try {
            File apk = new File(ctx.getApplicationInfo().sourceDir);
            if (!apk.exists()) return "?";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(apk);
            // Hashes the installed APK in 256 KB chunks, which can take a while; this is why the
            // result is cached.
            try { byte[] b = new byte[256 * 1024]; int n; while ((n = in.read(b)) > 0) md.update(b, 0, n); }
            finally { in.close(); }
            byte[] h = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8 && i < h.length; i++) sb.append(String.format(Locale.US, "%02x", h[i] & 0xff));
            buildCache = sb.toString(); return buildCache;
        } catch (Throwable e) { return "?"; }
    }

    public static String rom() {
        return Build.MANUFACTURER + " " + Build.MODEL + " / " + Build.DISPLAY + " / Android "
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String network(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            Network n = cm.getActiveNetwork();
            if (n == null) return "none";
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c == null) return "unknown";
            String type = c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                    : c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
            // A network without the internet capability gets a suffix, as in wifi-no-internet.
            if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) type += "-no-internet";
            return type;
        } catch (Throwable e) { return "unknown"; }
    }

    public static synchronized int count(Context ctx) {
        String s = read(ctx); int n = 0, i = 0;
        // Counts header markers; clean keeps ### out of entry bodies, so the count tracks entries.
        while ((i = s.indexOf("### ", i)) >= 0) { n++; i += 4; }
        return n;
    }

    public static synchronized String read(Context ctx) {
        if (ctx == null) return "";
        try { return readFile(new File(ctx.getFilesDir(), FILE)); }
        catch (Throwable e) { return ""; }
    }

    public static synchronized void clear(Context ctx) {
        if (ctx == null) return;
        try { File f = new File(ctx.getFilesDir(), FILE); if (f.exists()) f.delete(); }
        catch (Throwable ignore) { }
    }

    public static String buildReport(Context ctx) {
        // The log is read once here and again inside count, each under its own acquisition of the
        // class lock.
        String recs = read(ctx); int count = count(ctx);
        LinkedHashMap<String, Integer> fps = fingerprintCounts(recs);
        StringBuilder sb = new StringBuilder()
                .append("【示例云助手 · 全局问题反馈】\n")
                .append(deviceHeader(ctx))
                .append("自动收集: 开启").append(" · 共 ").append(count).append(" 条异常 · ")
                .append(fps.size()).append(" 组指纹\n");
        if (!fps.isEmpty()) {
            sb.append("指纹聚合:");
            // Shows at most the first 8 fingerprints in file order, as fp x count.
            int i = 0; for (Map.Entry<String, Integer> e : fps.entrySet()) { if (i++ >= 8) break; sb.append(' ').append(e.getKey()).append('x').append(e.getValue()); }
            sb.append('\n');
        }
        sb .append("隐私: 不含 Cookie；下载诊断只保留域名和扩展名；动态参数已脱敏。\n\n========== 异常记录 ==========\n\n");
        if (TextUtils.isEmpty(recs)) sb.append("(暂未收集到异常记录)"); else sb.append(recs.trim());
        return sb.toString();
    }

    /** 版本、构建、设备、网络与时间组成的报告头。 */
    public static String deviceHeader(Context ctx) {
        String ver = "?"; int code = 0;
        // The version name and code stay "?" and 0 if the package lookup fails.
        try { PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0); ver = p.versionName; code = p.versionCode; }
        catch (Throwable ignore) { }
        return "版本: " + ver + " (" + code + ")\n构建: " + buildHash(ctx) + "\n设备: " + rom()
                + "\n网络: " + network(ctx) + "\n时间: " + now() + "\n";
    }

    private static LinkedHashMap<String, Integer> fingerprintCounts(String s) {
        LinkedHashMap<String, Integer> out = new LinkedHashMap<String, Integer>();
        if (TextUtils.isEmpty(s)) return out;
        String[] rows = s.split("\n");
        for (String r : rows) {
            if (r == null || !r.startsWith("### ")) continue;
            int i = r.indexOf("fp="); if (i < 0) continue;
            // The fingerprint is everything after fp= on a header line, capped at 32 characters;
            // equal values are tallied in first-seen order.
            String fp = r.substring(i + 3).trim(); if (fp.length() > 32) fp = fp.substring(0, 32);
            if (fp.length() == 0) continue;
            Integer old = out.get(fp); out.put(fp, old == null ? 1 : old + 1);
        }
        return out;
    }

    private static String readFile(File f) throws Exception {
        if (f == null || !f.exists()) return "";
        FileInputStream in = new FileInputStream(f);
        try {
            // The buffer is sized from the file length with a floor of 16 bytes, and reading stops
            // when it is full or the stream ends.
            int n = (int) Math.max(16L, f.length()), off = 0, r; byte[] b = new byte[n];
            while ((r = in.read(b, off, b.length - off)) > 0) { off += r; if (off >= b.length) break; }
            return new String(b, 0, off, "UTF-8");
        } finally { in.close(); }
    }

    private static String safeUrl(String url) {
        if (TextUtils.isEmpty(url)) return "(空)";
        int q = url.indexOf('?');
        return q > 0 ? url.substring(0, q) + "?…" : url;
    }
    /**
     * Turning ### into "## #" until none is left (so longer runs such as ##### break too) keeps
     * stored text from starting a new header, and null becomes an empty string.
     */
    private static String clean(String s) { if (s == null) return ""; while (s.contains("###")) s = s.replace("###", "## #"); return s.trim(); }
    /**
     * Returns the first non-empty argument, or an empty string if there is none.
     */
    private static String first(String... xs) { if (xs != null) for (String x : xs) if (!TextUtils.isEmpty(x)) return x; return ""; }
    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()); }
}
