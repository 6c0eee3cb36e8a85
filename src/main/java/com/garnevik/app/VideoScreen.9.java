package com.garnevik.app;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class VideoScreen implements Screen {


    private static final int FILTER_ALL = 0;
    private static final int FILTER_DONE = 1;
    private final MainActivity host;
    private final List<Rec> records = new ArrayList<>();

    private String parseId;
    private volatile String saveJobId;
    private int recFilter;
    private LinearLayout playerCard;
    private int playerIndex = -1;
    private final List<String> galleryQueueIds = new ArrayList<>();

    // 把远程图下载到 DCIM，登记进 MediaStore，让系统相册能看到。
    private void saveImageStream(final Job job, final String fileName, final String jobId) {
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        Uri pending = null;
        boolean done = false;
        String err = null;
        // 输出流关掉以后再出错，已写好的文件留着不删
        boolean keep = false;
        try {
            con = openVideo(job.url, job.directHeaders);
            int code = con.getResponseCode();
            if (code != 200) throw new IOException("接口返回 " + code);
            // getContentLength is -1 when the server sends no length, and that turns off progress
            // reports below.
            long total = con.getContentLength();
            String mime = imageMimeOf(fileName);
            if (Build.VERSION.SDK_INT >= 29) {
                long now = System.currentTimeMillis();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/灵析助手");
                cv.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000L);
                cv.put(MediaStore.MediaColumns.DATE_TAKEN, now);
                // IS_PENDING 1 keeps the entry hidden from other apps while bytes are still being
                // written. It is cleared to 0 after the stream closes.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                pending = host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (pending != null) out = host.getContentResolver().openOutputStream(pending);
                else throw new IOException("相册不接受写入");
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "灵析助手");
                // The folder is created only when it is missing. A failed mkdirs aborts before any
                // file is opened.
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("建不了相册目录");
                file = new File(dir, fileName);
                out = new FileOutputStream(file);
            }
            if (out == null) throw new IOException("打不开输出流");
            in = con.getInputStream();
            byte[] buf = new byte[32 * 1024];
            int n;
            long doneBytes = 0, lastPublish = 0;
            while ((n = in.read(buf)) > 0) {
                // saveJobId is volatile and is checked once per chunk. Changing it from another
                // thread cancels this save at the next read, and the partial output is then
                // deleted.
                if (!jobId.equals(saveJobId)) throw new IOException("已取消");
                out.write(buf, 0, n);
                doneBytes += n;
                long now2 = System.currentTimeMillis();
                // Progress is posted only when the total size is known, more than one gallery item
                // is queued, and at least 400 ms have passed since the last post. For example,
                // 512000 of 1024000 bytes gives 50.
                if (total > 0 && galleryQueueIds.size() > 1 && now2 - lastPublish > 400) {
                    postSaveProgress(jobId, (int) (doneBytes * 100 / Math.max(1, total)), doneBytes, total);
                    lastPublish = now2;
                }
            }
            out.flush();
            out.close();
            // Nulling out stops finally from closing the stream a second time.
            out = null;
            keep = true;
            if (pending != null) {
                ContentValues done2 = new ContentValues();
                done2.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING is what makes the image visible. Its row count decides
                // success when no file path can be resolved.
                int updated = host.getContentResolver().update(pending, done2, null, null);
                String realPath = mediaPath(pending);
                if (realPath != null) {
                    MediaScannerConnection.scanFile(host, new String[]{realPath}, new String[]{mime}, null);
                    done = true;
                } else if (updated > 0) {
                    done = true;
                } else {
                    // The bytes stay on disk here (keep is already true), but the save is reported
                    // as not done.
                    err = "文件已写到 DCIM/灵析助手，但系统相册没收录它";
                }
            } else if (file != null) {
                MediaScannerConnection.scanFile(host, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
                done = true;
            }
        } catch (Throwable t) {
            // Any Throwable, including the cancel exception, ends as a failure. The cleanup
            // depends only on keep.
            done = false;
            err = Api.describe(t);
        } finally {
            // Streams and the connection are closed before the row or file is deleted, so nothing
            // is deleted while still open.
            if (out != null) try { out.close(); } catch (Throwable ignore) {}
            if (in != null) try { in.close(); } catch (Throwable ignore) {}
            if (con != null) con.disconnect();
            if (!keep) {
                if (pending != null) try { host.getContentResolver().delete(pending, null, null); } catch (Throwable ignore) {}
                if (file != null) try { file.delete(); } catch (Throwable ignore) {}
            }
        }
        postSaveFinished(jobId, done, err);
    }

    private static String imageMimeOf(String name) {
        // Locale.US keeps lowercasing independent of the device language. Names with any other
        // extension, or none, fall back to image/jpeg.
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif")) return "image/gif";
        return "image/jpeg";
    }

    // ── 解析记录：回看、切换、删除 ──────────────────────────────
    static final class Rec {
        Item item;
        String parseId;
        int index = -1;
        String src;
        String title;
        long at;
        boolean gallery;
    }

    void showRecordsDialog() {
        Dialog dlg = new Dialog(host);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean night = MainActivity.night;
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        // The window background is made transparent further down, so this rounded fill is the
        // visible dialog shape.
        root.setBackground(host.solid(night ? 0xFF161C28 : 0xFFFFFFFF, 32.0F));
        root.setPadding(dp(20), dp(20), dp(20), dp(12));
        LinearLayout head = host.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(host.titleText("解析记录"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = host.chipButton("关闭", 0xFF55678A, 0x142563EB, 0x262563EB);
        close.setOnClickListener(v -> dlg.dismiss());
        head.addView(close, host.wrap(0));
        root.addView(head, host.wide(0, 0));
        TextView tip = host.bodyText("「打开」接着看，「下载」存进相册。超过 30 分钟的记录会用存下来的原始链接自动重新解析一次。");
        tip.setTextSize(11.5F);
        root.addView(tip, host.wrap(4));
        final LinearLayout body = host.col();
        ScrollView scroll = new ScrollView(host);
        scroll.setClipToPadding(false);
        scroll.addView(body, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, host.wide(8, 0));
        // The list must be filled before capScroll posts its measurement.
        fillRecordsList(body, dlg);
        capScroll(scroll, body);
        dlg.setContentView(root);
        Window window = dlg.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attrs = window.getAttributes();
            // The dialog takes 92% of the screen width, for example 1080 px gives 993 px.
            attrs.width = (int) (host.getResources().getDisplayMetrics().widthPixels * 0.92F);
            window.setAttributes(attrs);
        }
        dlg.show();
    }

    private void capScroll(ScrollView scroll, View body) {
        // The list height is capped at 62% of the screen height, for example 2000 px gives 1240
        // px.
        final int cap = (int) (host.getResources().getDisplayMetrics().heightPixels * 0.62F);
        // Posted so that it runs after layout, when the body has a measured height. A height still
        // at 0 falls back to the cap.
        body.post(() -> {
            int h = body.getMeasuredHeight();
            if (h <= 0) h = cap;
            h = Math.min(h, cap);
            ViewGroup.LayoutParams lp = scroll.getLayoutParams();
            if (lp != null && lp.height != h) {
                lp.height = h;
                scroll.setLayoutParams(lp);
            }
        });
    }

    /**
     * Rebuilds everything, including the filter row, so chip colours and labels always reflect the
     * current filter and job states.
     */
    private void fillRecordsList(final LinearLayout body, final Dialog dlg) {
        if (body == null) return;
        body.removeAllViews();
        LinearLayout filters = host.row();
        filters.setGravity(Gravity.CENTER_VERTICAL);
        filters.addView(filterChip("全部", FILTER_ALL, body, dlg), host.wrap(0));
        LinearLayout.LayoutParams second = host.wrap(0);
        second.leftMargin = dp(8);
        filters.addView(filterChip("已下载", FILTER_DONE, body, dlg), second);
        filters.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1));
        TextView clearFinished = host.chipButton("清空", 0xFF55678A, 0x142563EB, 0x262563EB);
        clearFinished.setOnClickListener(v -> {
            clearFinishedJobs();
            fillRecordsList(body, dlg);
        });
        filters.addView(clearFinished, host.wrap(0));
        body.addView(filters, host.wide(0, 0));
        int shown = 0;
        for (int i = 0; i < records.size(); i++) {
            Rec rec = records.get(i);
            if (recFilter == FILTER_DONE && !isDone(rec)) continue;
            body.addView(recordRow(rec, body, dlg), host.wide(8, 0));
            shown++;
        }
        if (shown == 0) {
            // The text separates having no records at all from having records that the current
            // filter hides.
            TextView empty = host.bodyText(records.isEmpty() ? "还没有解析记录。回视频页粘一条链接，解析完就会留在这里。" : "这个筛选下没有记录。");
            empty.setTextSize(13);
            body.addView(empty, host.wrap(8));
        }
    }

    private TextView filterChip(String label, final int value, final LinearLayout body, final Dialog dlg) {
        boolean on = recFilter == value;
        TextView chip = host.chipButton(label, on ? 0xFFFFFFFF : 0xFF55678A, on ? 0xFF2F7BF6 : 0x142563EB, on ? 0 : 0x262563EB);
        chip.setOnClickListener(v -> {
            // Tapping the chip that is already active does nothing, which avoids a useless
            // rebuild.
            if (recFilter == value) return;
            recFilter = value;
            fillRecordsList(body, dlg);
        });
        return chip;
    }

    private View recordRow(final Rec rec, final LinearLayout body, final Dialog dlg) {
        LinearLayout row = host.card(16);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView title = host.titleText(rec.title == null || rec.title.isEmpty() ? "（无标题）" : rec.title);
        title.setTextSize(15);
        title.setTextColor(MainActivity.night ? 0xFFE9EEF8 : 0xFF14213A);
        title.setMaxLines(2);
        row.addView(title, host.wrap(0));
        StringBuilder sub = new StringBuilder();
        String site = siteOf(rec.src);
        if (!site.isEmpty()) sub.append(site);
        String when = ago(rec.at);
        if (!when.isEmpty()) {
            if (sub.length() > 0) sub.append("  ·  ");
            sub.append(when);
        }
        if (isDone(rec)) {
            if (sub.length() > 0) sub.append("  ·  ");
            sub.append("已存入相册");
        }
        if (sub.length() > 0) {
            TextView subline = host.bodyText(sub.toString());
            subline.setTextSize(11.5F);
            subline.setSingleLine(true);
            subline.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(subline, host.wrap(4));
        }
        LinearLayout actions = host.row();
        // The label reads as playing only when the parse id and index both match and the player
        // card is visible.
        boolean playing = rec.parseId != null && rec.parseId.equals(parseId)
                && rec.index == playerIndex && playerCard != null && playerCard.getVisibility() == View.VISIBLE;
        TextView open = host.chipButton(playing ? "正在放" : "打开", 0xFF1D4ED8, 0x142563EB, 0x262563EB);
        open.setOnClickListener(v -> {
            dlg.dismiss();
            openRecord(rec);
        });
        LinearLayout.LayoutParams openLp = host.wrap(0);
        openLp.rightMargin = dp(8);
        actions.addView(open, openLp);
        TextView download = host.chipButton(isDone(rec) ? "再存一次" : "下载", 0xFF55678A, 0x142563EB, 0x262563EB);
        download.setOnClickListener(v -> {
            dlg.dismiss();
            downloadRecord(rec);
        });
        LinearLayout.LayoutParams downLp = host.wrap(0);
        downLp.rightMargin = dp(8);
        actions.addView(download, downLp);
        TextView remove = host.chipButton("删除", 0xFF55678A, 0x142563EB, 0x262563EB);
        remove.setOnClickListener(v -> {
            // The record list is persisted and the job view re-rendered before this dialog list is
            // rebuilt.
            records.remove(rec);
            saveRecords();
            renderJobs();
            fillRecordsList(body, dlg);
            host.toast("已删除这条记录");
        });
        actions.addView(remove, host.wrap(0));
        row.addView(actions, host.wide(12, 0));
        return row;
    }

    private boolean isDone(Rec rec) {
        Job job = jobOf(rec);
        // A record with no matching job never counts as done.
        return job != null && "done".equals(job.status);
    }

    private static String siteOf(String src) {
        if (src == null || src.isEmpty()) return "";
        try {
            String host = URI.create(src).getHost();
            if (host == null) return "";
            return host.startsWith("www.") ? host.substring(4) : host;
        } catch (Throwable ignored) {
            return "";
        }
    }

    static final class Job {
        Map<String, String> directHeaders;
        long downloaded;
        String error;
        String filename;
        boolean gallery;
        boolean galleryLive;
        int galleryNo;
        boolean hasPercent;
        boolean hasSpeed;
        boolean hasTotal;
        String id;
        long lastB;
        long lastT;
        String parseId;
        double percent;
        String proxyUrl;
        double speed;
        String status = "";
        String title;
        long total;
        String url;
        int index = -1;
    }

}
