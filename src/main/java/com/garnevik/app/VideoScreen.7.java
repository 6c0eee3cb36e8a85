package com.garnevik.app;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class VideoScreen implements Screen {
    private final MainActivity host;
    private EditText input;
    private boolean parsing;

    private String parseId;
    private List<Item> items = new ArrayList<>();

    private Item playerItem;
    private int playerIndex = -1;

    static final class Rec {
        String parseId;
        int index = -1;
        Item item;
        String title;
        long at;
        String src;
        boolean gallery;
    }

    /**
     * Non-null while a save holds the single save slot. Cancel and delete clear it while a save
     * thread may be running, so it is volatile.
     */
    private volatile String saveJobId;

    static final class Job {
        String id;
        String title;
        String url;
        String filename;
        Map<String,String> directHeaders;
        boolean gallery;
        boolean galleryLive;
        int galleryNo;
        String parseId;
        int index = -1;
        String status = "";
        String proxyUrl;
        double percent;
        long downloaded;
        long total;
        double speed;
        boolean hasPercent;
        boolean hasTotal;
        boolean hasSpeed;
        String error;
        long lastT, lastB;
    }

    private final List<Job> jobs = new ArrayList<>();

    private Rec pendingRec;
    private boolean pendingDownload;

    private final List<String> galleryQueueIds = new ArrayList<>();
    private int galleryCursor = -1;

    private View jobCard(final Job j) {
        LinearLayout c = host.card(16);
        c.setPadding(dp(16), dp(12), dp(16), dp(12));
        final boolean running = "running".equals(j.status);
        boolean failed = "failed".equals(j.status);

        LinearLayout head = host.row();
        TextView title = host.bodyText(j.title != null && !j.title.isEmpty() ? j.title : "（无标题）");
        title.setTextColor(MainActivity.skin(0xFF14213A));
        title.setTextSize(15);
        title.setMaxLines(2);
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView tag = host.tagView(statusName(j.status), colorOf(j.status));
        LinearLayout.LayoutParams tagLp = host.wrap(0);
        tagLp.leftMargin = dp(8);
        head.addView(tag, tagLp);
        c.addView(head, host.wrap(0));

        ProgressBar bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        LinearLayout.LayoutParams barLp = host.wide(12, 6);
        if (running && j.hasTotal && j.total > 0) {
            bar.setIndeterminate(false);
            // percent runs from 0 to 100 and the bar max is 1000, so 37.5% becomes 375. The value
            // is clamped in case percent goes out of range.
            bar.setProgress(Math.max(0, Math.min(1000, (int) Math.round(j.percent * 10))));
        } else if (running) {
            bar.setIndeterminate(true);
        } else {
            bar.setIndeterminate(false);
            bar.setProgress(failed ? 0 : 1000);
        }
        // Tinting is only cosmetic. Any failure here, including a missing setter on older
        // platforms, just leaves the default colors.
        try {
            bar.setProgressTintList(ColorStateList.valueOf(failed ? MainActivity.sem(0xFFD92D3F) : 0xFF2F7BF6));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(MainActivity.night ? 0x40FFFFFF : 0x332563EB));
        } catch (Throwable ignored) { }
        c.addView(bar, barLp);

        StringBuilder info = new StringBuilder();
        if (j.gallery && j.galleryNo > 0) {
            info.append(j.galleryLive ? "动图 第 " : "图片 第 ").append(j.galleryNo).append(" 张 · ");
        }
        if (running) {
            if (j.hasTotal && j.total > 0) {
                info.append(String.format(Locale.US, "%.0f%%", j.percent));
                info.append("  ·  ").append(bytes(j.downloaded)).append(" / ").append(bytes(j.total));
            } else {
                info.append("正在接收  ").append(bytes(j.downloaded));
            }
            if (j.hasSpeed && j.speed > 0) info.append("  ·  ").append(speed(j.speed));
        } else if (failed) {
            info.append("没存下来：").append(j.error == null ? "未知原因" : j.error);
        } else {
            info.append("已存入相册  DCIM/").append("灵析助手");
            if (j.downloaded > 0) info.append("  ·  ").append(bytes(j.downloaded));
        }
        TextView st = host.bodyText(info.toString());
        st.setTextSize(11.5f);
        st.setTextColor(failed ? MainActivity.sem(0xFFD92D3F) : (running ? MainActivity.skin(0xFF1D4ED8) : MainActivity.sem(0xFF0E9F6E)));
        st.setMaxLines(3);
        c.addView(st, host.wrap(8));

        LinearLayout row = host.row();
        if (running) {
            TextView cancel = host.chipButton("取消", 0xFF55678A, 0x142563EB, 0x262563EB);
            cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { cancelSave(); } });
            row.addView(cancel, host.wrap(0));
        } else if ("queued".equals(j.status)) {
            TextView cancel = host.chipButton("取消", 0xFF55678A, 0x142563EB, 0x262563EB);
            cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                galleryQueueIds.remove(j.id);
                j.status = "failed";
                j.error = "已取消";
                renderJobs();
            } });
            row.addView(cancel, host.wrap(0));
        } else {
            TextView retry = host.chipButton(failed ? "重试" : "再存一次", 0xFF1D4ED8, 0x142563EB, 0x262563EB);
            retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { retrySave(j); } });
            LinearLayout.LayoutParams tp = host.wrap(0);
            tp.rightMargin = dp(8);
            row.addView(retry, tp);
        }
        TextView del = host.chipButton("删除", 0xFF55678A, 0x142563EB, 0x262563EB);
        del.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { deleteJob(j); } });
        row.addView(del, host.wrap(0));
        c.addView(row, host.wide(12, 0));
        return c;
    }

    private void deleteJob(Job j) {
        if (j == null) return;
        // Deleting the running job also frees the save slot.
        if (j.id != null && j.id.equals(saveJobId)) {
            saveJobId = null;
            host.toast("已取消，半截文件不会留在相册里");
        }
        if (j.gallery) galleryQueueIds.remove(j.id);
        jobs.remove(j);
        renderJobs();
    }

    private void retrySave(final Job j) {
        if (j == null || j.id == null || j.id.isEmpty()) return;
        if (j.url == null || j.url.isEmpty()) {
            host.toast("这一条没有可用的地址了，重新解析一次再下载");
            return;
        }
        if (saveJobId != null) { host.toastLong("还有一个正在下载，等它完成或先取消"); return; }
        host.withWritePermission(new Runnable() {
            @Override public void run() { beginSave(j); }
        });
    }

    private void beginSave(Job j) {
        // Checked again here because the permission callback runs later, and another save may have
        // taken the slot since retrySave checked.
        if (saveJobId != null) return; // one save at a time
        saveJobId = j.id;
        j.status = "running";
        j.error = null;
        // A retried job keeps the counters from its last run, so all of them are reset. The card
        // stays indeterminate until a total arrives.
        j.hasPercent = false; j.percent = 0; j.downloaded = 0; j.total = 0;
        j.hasTotal = false; j.hasSpeed = false; j.speed = 0; j.lastT = 0; j.lastB = 0;
        renderJobs();
        // The worker is handed the id it was started with; saveJobId can be cleared or replaced
        // while it runs.
        final String myId = j.id;

        // Still gallery images use the image saver; live items and videos go through saveStream.
        if (j.gallery && !j.galleryLive) {
            final String gname = galleryName(j);
            new Thread(new Runnable() { @Override public void run() { saveImageStream(j, gname, myId); } }, "gallery-image-save").start();
            return;
        }

        final String name = galleryName(j);
        new Thread(new Runnable() { @Override public void run() { saveStream(j, name, myId); } }, "gallery-save").start();
    }

    private void cancelSave() {
        // Read once into a local because the field is volatile and gets cleared below.
        String id = saveJobId;
        if (id == null) return;
        saveJobId = null;
        Job target = findJob(id);
        if (target != null) {
            target.status = "failed";
            target.error = "已取消";
            target.hasSpeed = false;
        }
        // Cancelling any gallery item cancels the whole gallery queue: the ids are dropped, the
        // cursor is reset and every queued gallery job is marked cancelled.
        if (target != null && target.gallery) {
            galleryQueueIds.clear();
            galleryCursor = -1;
            for (Job other : jobs) {
                if (other.gallery && "queued".equals(other.status)) {
                    other.status = "failed";
                    other.error = "已取消";
                }
            }
        }
        renderJobs();
        host.toast("已取消，半截文件不会留在相册里");
    }

    /**
     * Name order: filename, then title, then the default prefix plus the job id. Path separators,
     * reserved characters and control characters become '_', so "a/b:c" becomes "a_b_c.mp4".
     */
    private static String galleryName(Job j) {
        String base = j.filename;
        if (base == null || base.trim().isEmpty()) {
            if (j.title != null && !j.title.trim().isEmpty()) base = j.title.trim();
            else base = "灵析助手-" + j.id;
        }
        StringBuilder out = new StringBuilder(base.length());
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            boolean bad = c == '/' || c == '\\' || c == ':' || c == '*' || c == '?' || c == '"'
                    || c == '<' || c == '>' || c == '|' || c < 0x20;
            out.append(bad ? '_' : c);
        }
        String s = out.toString().trim();
        if (s.isEmpty()) s = "灵析助手-" + j.id;
        int max = 200;
        // Live gallery items are saved as video, still images as .jpg unless they already have an
        // image extension.
        if (j.gallery) {
            if (j.galleryLive) {
                String lo = s.toLowerCase(Locale.US);
                if (!(lo.endsWith(".mp4") || lo.endsWith(".mov") || lo.endsWith(".m4v"))) s += ".mp4";
                return clampBytes(s, max);
            }
            String lo = s.toLowerCase(Locale.US);
            if (!(lo.endsWith(".jpg") || lo.endsWith(".jpeg") || lo.endsWith(".png") || lo.endsWith(".webp"))) s += ".jpg";
            return clampBytes(s, max);
        }
        String lo = s.toLowerCase(Locale.US);
        if (!(lo.endsWith(".mp4") || lo.endsWith(".mkv") || lo.endsWith(".webm") || lo.endsWith(".mov") || lo.endsWith(".m4v") || lo.endsWith(".ts"))) s += ".mp4";
        return clampBytes(s, max);
    }

    /**
     * Shortens a name to at most maxBytes of UTF-8 while keeping its extension. The stem is cut on
     * code point boundaries, so a surrogate pair is never split. With 100 three-byte CJK
     * characters plus ".mp4" and max 200, the budget is 196, so 65 characters (195 bytes) are kept
     * and the result is 199 bytes.
     */
    private static String clampBytes(String name, int maxBytes) {
        if (utf8Len(name) <= maxBytes) return name;
        int dot = name.lastIndexOf('.');
        String ext = ""; String stem = name;
        // dot > 0 means a name that only starts with a dot is treated as all stem.
        if (dot > 0) { ext = name.substring(dot); stem = name.substring(0, dot); }
        int budget = maxBytes - utf8Len(ext);
        // The budget never drops below 1, even when the extension alone uses up maxBytes.
        if (budget < 1) budget = 1;
        StringBuilder out = new StringBuilder(stem.length()); int used = 0;
        for (int i = 0; i < stem.length(); ) {
            int cp = stem.codePointAt(i);
            int len = utf8Width(cp);
            if (used + len > budget) break;
            out.appendCodePoint(cp); used += len; i += Character.charCount(cp);
        }
        // If nothing is left after trimming, a fixed 12-byte stem is used so the name is never
        // just an extension.
        String body = out.toString().trim(); if (body.isEmpty()) body = "灵析助手";
        return body + ext;
    }
    /**
     * Byte count of one code point in UTF-8: 1 byte below 0x80, 2 below 0x800, 3 below 0x10000,
     * otherwise 4.
     */
    private static int utf8Width(int cp) { if (cp < 0x80) return 1; if (cp < 0x800) return 2; if (cp < 0x10000) return 3; return 4; }
    private static int utf8Len(String s) { int n = 0; for (int i = 0; i < s.length(); ) { int cp = s.codePointAt(i); n += utf8Width(cp); i += Character.charCount(cp); } return n; }

    /**
     * Only video types are mapped here; any unlisted extension defaults to video/mp4.
     */
    private static String mimeOf(String name) {
        String lo = name.toLowerCase(Locale.US);
        if (lo.endsWith(".mkv")) return "video/x-matroska";
        if (lo.endsWith(".webm")) return "video/webm";
        if (lo.endsWith(".mov")) return "video/quicktime";
        if (lo.endsWith(".ts")) return "video/mp2t";
        return "video/mp4";
    }

    /**
     * Reads the "_data" column for the uri. Returns null if there is no row or anything fails, and
     * the cursor is always closed.
     */
    private String mediaPath(Uri uri) {
        Cursor c = null;
        try {
            c = host.getContentResolver().query(uri, new String[]{ "_data" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                String p = c.getString(0);
                return p;
            }
        } catch (Throwable ignored) { }
        finally { try { if (c != null) c.close(); } catch (Throwable ignored) { } }
        return null;
    }

    private void openRecord(final Rec rec) {
        if (rec == null || rec.item == null) return;
        // The reparse check comes first, so a record with a source link but no parseId is reparsed
        // instead of rejected.
        if (needsReparse(rec)) { reparseRecord(rec, false); return; }
        if (rec.parseId == null || rec.parseId.isEmpty()) { host.toast("这条记录没存下原始链接，重新粘贴解析一次吧"); return; }

        // A gallery record whose item came back without gallery detail has to be parsed again.
        if (rec.gallery && !rec.item.isGallery()) {
            reparseRecord(rec, false, "重启后图集明细没存下");
            return;
        }

        if (rec.src != null && input != null) {
            String current = input.getText().toString().trim();
            // The text is only replaced when it differs, so an identical input is left untouched.
            if (!rec.src.equals(current)) { input.setText(rec.src); input.setSelection(input.getText().length()); }
        }

        // The player state is set before the gallery or player opens.
        parseId = rec.parseId;
        playerIndex = rec.index;
        playerItem = rec.item;
        if (rec.item.isGallery()) {
            openGallery(rec.index, rec.item);
            syncPlayerActions();
            renderJobs();
            return;
        }

        String title = (rec.title != null && !rec.title.isEmpty()) ? rec.title : "视频";
        String url = host.baseUrl + "/api/video/play?parse_id=" + enc(rec.parseId) + "&index=" + rec.index;
        openPlayer(title, url, rec.item);
        syncPlayerActions();
        renderJobs();
    }

    private boolean needsReparse(Rec rec) {
        // Without a source link there is nothing to reparse with, so callers fall through to their
        // own parseId check.
        if (rec == null || rec.src == null || rec.src.isEmpty()) return false;
        return rec.parseId == null || rec.parseId.isEmpty() || stale(rec);
    }

    private boolean stale(Rec rec) {
        // Records older than 1,500,000 ms (25 minutes), or with no timestamp, count as stale.
        return rec == null || rec.at <= 0 || System.currentTimeMillis() - rec.at > 1500000L;
    }

    private void reparseRecord(Rec rec, boolean download) {
        reparseRecord(rec, download, null);
    }

    private void reparseRecord(Rec rec, boolean download, String reason) {
        if (rec == null || rec.src == null || rec.src.isEmpty()) { host.toast("这条记录没存下原始链接，重新粘贴解析一次吧"); return; }
        if (baseEmpty()) return;
        if (normalizeInput(rec.src) == null) {
            host.toast("这条记录里的链接认不出来了，重新粘贴解析一次吧");
            return;
        }
        // Any parse in flight is cancelled, and the pending record and download flag are set
        // before the new parse starts.
        if (parsing) cancelParse();
        pendingRec = rec; pendingDownload = download;
        String why = reason == null ? "记录过期了" : reason;
        host.toast(download ? why + "，正在重新解析，拿到直链就开下…" : why + "，正在重新解析…");
        input.setText(rec.src);
        input.setSelection(input.getText().length());
        startParse();
    }

    private void refreshRecord(Rec rec, int index, Item item) {
        if (rec == null || item == null || index < 0) return;
        rec.parseId = parseId; rec.index = index; rec.title = item.title; rec.item = item;
        rec.gallery = item.isGallery();
        // Resets the staleness clock. src is only overwritten when a current source exists.
        rec.at = System.currentTimeMillis();
        String src = currentSrc(); if (src != null) rec.src = src;
        saveRecords();
    }

    /**
     * Returns the first valid item with the same title; with duplicate titles the earliest wins.
     * Otherwise the fallback is returned.
     */
    private int matchItem(Rec rec, int fallback) {
        if (rec != null && rec.title != null && !rec.title.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item != null && item.valid && rec.title.equals(item.title)) return i;
            }
        }
        return fallback;
    }

    private void downloadRecord(Rec rec) {
        if (rec == null || rec.item == null) return;
        if (needsReparse(rec)) { reparseRecord(rec, true); return; }
        if (rec.parseId == null || rec.parseId.isEmpty()) { host.toast("这条记录没存下原始链接，重新粘贴解析一次再下载"); return; }

        if (rec.gallery && !rec.item.isGallery()) {
            reparseRecord(rec, true, "重启后图集明细没存下");
            return;
        }
        Job j = jobOf(rec);
        if (j != null) {
            // A running job is left alone; any other existing job is retried instead of starting a
            // duplicate.
            if ("running".equals(j.status)) return;
            retrySave(j);
            return;
        }

        String old = parseId;
        parseId = rec.parseId;
        // download reads parseId, so the record's id is swapped in and always restored, even if
        // download throws.
        try { download(rec.index, rec.item); } finally { parseId = old; }
    }
}
