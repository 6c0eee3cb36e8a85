package com.garnevik.app;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class VideoScreen implements Screen {
    private volatile String saveJobId;
    private final MainActivity host;
    private final Handler ui = new Handler(Looper.getMainLooper());

    static final class Job {
        String id;
        String parseId;
        String title;
        String filename;
        int index = -1;
        double percent;
        boolean hasPercent;
        double speed;                 // 字节/秒，存的时候算一份自己测的
        boolean hasSpeed;
        long downloaded;
        long total;
        boolean hasTotal;
        long lastT;
        long lastB;
        String status = "";          // queued / running / done / failed
        String error;
        boolean gallery;
        boolean galleryLive;
        int galleryNo;
        // 给「下载到手机」备着的：能直取时的地址 + 透传请求头；没有就空着
        String url;
        String proxyUrl;
        Map<String, String> directHeaders;
    }

    /**
     * Entries with a null key or value are skipped. Connecting times out after 8 s, and reads time
     * out after 30 s without data.
     */
    private static HttpURLConnection openVideo(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    c.setRequestProperty(e.getKey(), e.getValue());
                }
            }
        }
        return c;
    }

    private void saveStream(Job j, String filename, String jobId) {
        HttpURLConnection c = null;
        InputStream in = null;
        OutputStream out = null;
        Uri media = null;          // API 29+：MediaStore 记录，失败要把脏占位删掉
        File direct = null;        // API < 29：直接写好的文件
        boolean written = false;   // 输出流已完整写完并关闭
        boolean finishOk = false;
        String err = null;
        try {
            c = openVideo(j.url, j.directHeaders);
            int code = c.getResponseCode();
            if (code != 200 && j.proxyUrl != null) {
                // 直连不通就换代理源重来
                try { c.disconnect(); } catch (Throwable ignore) {}
                c = openVideo(j.proxyUrl, null);
                code = c.getResponseCode();
                if (code == 200) {
                    // The proxy worked, so later retries of this job go straight to it. The direct
                    // headers are dropped because the proxy is always opened without headers.
                    j.url = j.proxyUrl;
                    j.proxyUrl = null;
                    j.directHeaders = null;
                }
            }
            if (code != 200) {
                throw new IOException("接口返回 " + code);
            }
            // getContentLength gives -1 when the length is unknown; the loop then reports only
            // bytes, with pct -1.
            long total = c.getContentLength();
            String mime = mimeOf(filename);
            if (Build.VERSION.SDK_INT >= 29) {
                long added = System.currentTimeMillis();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
                cv.put(MediaStore.Video.Media.MIME_TYPE, mime);
                cv.put(MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM + "/灵析助手");
                // DATE_ADDED is in seconds and DATETAKEN in milliseconds, so 1700000000123 ms is
                // stored here as 1700000000.
                cv.put(MediaStore.Video.Media.DATE_ADDED, added / 1000);
                cv.put(MediaStore.Video.Media.DATETAKEN, added);
                // IS_PENDING 1 keeps the entry hidden from other apps until it is set back to 0
                // after the last byte is written.
                cv.put(MediaStore.Video.Media.IS_PENDING, 1);
                media = host.getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                if (media == null) {
                    throw new IOException("相册不接受写入");
                }
                out = host.getContentResolver().openOutputStream(media);
            } else {
                File dir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "灵析助手");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("建不了相册目录");
                }
                direct = new File(dir, filename);
                out = new FileOutputStream(direct);
            }
            if (out == null) {
                throw new IOException("打不开输出流");
            }
            in = c.getInputStream();
            byte[] buf = new byte[65536];
            long done = 0;
            long lastRep = 0;
            int lastPct = Integer.MIN_VALUE;
            int n;
            while ((n = in.read(buf)) > 0) {
                // Cancelling means replacing or clearing saveJobId; this check runs once per
                // chunk, so a cancelled save stops at its next read and the finally block deletes
                // the partial file.
                if (!jobId.equals(saveJobId)) {
                    throw new IOException("已取消");
                }
                out.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (total > 0) {
                    int pct = (int) (done * 100 / total);
                    // A report is sent only when the percent changes and more than 400 ms have
                    // passed, so a fast stream does not flood the UI handler.
                    if (pct != lastPct && now - lastRep > 400) {
                        lastPct = pct;
                        lastRep = now;
                        postSaveProgress(jobId, pct, done, total);
                    }
                } else if (now - lastRep > 700) {
                    lastRep = now;
                    postSaveProgress(jobId, -1, done, 0);
                }
            }
            out.flush();
            out.close();
            out = null;
            // Set only after a clean close. From here on the finally block keeps the file, even if
            // the library step below fails.
            written = true;
            // 有谁收进相册就算存好：MediaStore 拿到地址，或者落盘的文件让扫描器认下
            boolean inLibrary = false;
            if (Build.VERSION.SDK_INT >= 29 && media != null) {
                ContentValues done1 = new ContentValues();
                done1.put(MediaStore.Video.Media.IS_PENDING, 0);
                int rows = host.getContentResolver().update(media, done1, null, null);
                String path = mediaPath(media);
                if (path != null) {
                    MediaScannerConnection.scanFile(host, new String[]{path},
                        new String[]{mime}, null);
                    inLibrary = true;
                } else {
                    // With no readable path, the entry counts as saved only if the IS_PENDING
                    // update touched at least one row.
                    inLibrary = rows > 0;
                }
            } else if (direct != null) {
                MediaScannerConnection.scanFile(host,
                    new String[]{direct.getAbsolutePath()}, new String[]{mime}, null);
                inLibrary = true;
            }
            if (inLibrary) {
                finishOk = true;
            } else if (media != null) {
                err = "文件已写到 DCIM/灵析助手，但系统相册没收录它";
            }
        } catch (Throwable t) {
            err = Api.describe(t);
        } finally {
            if (out != null) {
                try { out.close(); } catch (Throwable ignore) {}
            }
            if (in != null) {
                try { in.close(); } catch (Throwable ignore) {}
            }
            if (c != null) {
                c.disconnect();
            }
            // 没写完就清理掉写了一半的文件
            if (!written) {
                if (media != null) {
                    try { host.getContentResolver().delete(media, null, null); } catch (Throwable ignore) {}
                }
                if (direct != null) {
                    try { direct.delete(); } catch (Throwable ignore) {}
                }
            }
        }
        postSaveFinished(jobId, finishOk, err);
    }

    private void postSaveProgress(String jobId, int pct, long done, long total) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                Job j = findJob(jobId);
                if (j == null || !jobId.equals(saveJobId)) {
                    return;
                }
                long now = System.currentTimeMillis();
                // Speed is only sampled when time has moved forward and the byte count has not
                // gone down, which avoids dividing by zero or getting a negative rate.
                if (j.lastT > 0 && now > j.lastT && done >= j.lastB) {
                    double sp = (done - j.lastB) * 1000.0 / (now - j.lastT);
                    // Moving average weighting the old value 0.6 and the new sample 0.4: old 1000
                    // B/s and sample 2000 B/s give 1400 B/s.
                    j.speed = j.speed > 0 ? j.speed * 0.6 + sp * 0.4 : sp;
                    j.hasSpeed = j.speed > 0;
                }
                j.lastT = now;
                j.lastB = done;
                j.hasPercent = total > 0 && pct >= 0;
                j.percent = j.hasPercent ? pct : 0;
                j.downloaded = done;
                j.total = total;
                j.hasTotal = total > 0;
                renderJobs();
            }
        });
    }

    private void postSaveFinished(String jobId, boolean ok, String err) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                // A result for a job that is no longer current must not overwrite the job now
                // shown or clear its id.
                if (!jobId.equals(saveJobId)) {
                    return;                      // 已经被取消或换了一轮，别回写
                }
                // Cleared before advanceGalleryQueue runs, so the next save in the gallery queue
                // can claim saveJobId.
                saveJobId = null;
                Job j = findJob(jobId);
                if (j != null) {
                    j.status = ok ? "done" : "failed";
                    j.error = ok ? null : (err != null ? err : "未知原因");
                    j.hasSpeed = false;
                    if (ok) {
                        j.hasPercent = true;
                        j.percent = 100;
                    }
                }
                renderJobs();
                if (ok) {
                    if (j != null && j.gallery) {
                        // 串行传队列里的一颗：存完自动接下一颗
                        host.toast("已存入相册「灵析助手」（"
                            + (j.galleryLive ? "动图动轨" : "图片") + "）");
                        advanceGalleryQueue();
                    } else {
                        host.toast("已存入相册，打开相册找「灵析助手」");
                    }
                } else {
                    // 传图那条流水线作废：别让残段接着传
                    galleryQueueIds.clear();
                    galleryCursor = -1;
                    host.toastLong("没存下来：" + (err != null ? err : "未知原因"));
                }
            }
        });
    }

    /** 串行下载图集/直播图到相册：每颗传完回调里再轮到下一颗。 */
    private final List<String> galleryQueueIds = new ArrayList<>();
    private int galleryCursor = -1;

    private void advanceGalleryQueue() {
        if (galleryQueueIds.isEmpty()) {
            galleryCursor = -1;
            return;
        }
        // A cursor of -1 means the queue has not started, so the first call begins at index 0.
        if (galleryCursor < 0) {
            galleryCursor = 0;
        } else {
            galleryCursor++;
        }
        while (galleryCursor < galleryQueueIds.size()) {
            Job j = findJob(galleryQueueIds.get(galleryCursor));
            // Jobs that were removed or have already finished or failed are skipped. Only one save
            // starts per call, and its finish handler calls back here.
            if (j != null && ("queued".equals(j.status) || "running".equals(j.status))) {
                beginSave(j);
                return;
            }
            galleryCursor++;
        }
        galleryQueueIds.clear();
        galleryCursor = -1;
        host.toast("图集下载完成");
    }
}
