/*
 * Keeps a foreground service alive while any job in Dl.ALL is running and shows one combined
 * notification for them. start launches it, and onStartCommand at once enters foreground with an
 * empty notification and calls tick. tick sums the running jobs under the ALL lock, posts an
 * updated notification and reschedules itself on the main looper every second. Once no job is
 * running, tick removes the notification and stops the service.
 */
package com.garnevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

/**
 * ============================================================
 * 下载前台服务
 *
 * 有任务在跑时挂着通知，每秒刷一次总进度；
 * 任务都结束了就撤掉通知、停掉自己。
 * 下载的活本身在 Dl 里跑。
 * ============================================================
 */
public final class DlService extends Service {

    /** 通知渠道 id */
    private static final String CHANNEL_ID = "lingxi-dl";
    /** 通知 id */
    private static final int NOTIFICATION_ID = 31249;

    /** 主线程 Handler：每秒刷一次通知 UI */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** 已排了下一次刷新 */
    private boolean ticking;

    // ============================================================
    // 对外入口：有下载时拉起来
    // ============================================================

    static void start(Context ctx) {
        Intent it = new Intent(ctx, DlService.class);
        try {
            // On API 26+ a service started this way must enter foreground promptly, which
            // onStartCommand does before anything else.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it);
            else ctx.startService(it);
        } catch (Throwable ignored) {
            // 系统不让启也不致命
        }
    }

    // ============================================================
    // 生命周期
    // ============================================================

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once; later calls find it already present.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "网盘下载", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 立即转前台
        try { startForeground(NOTIFICATION_ID, build(0, 0, 0, 0)); } catch (Throwable ignored) {}
        // Repeated start commands call tick again; the ticking flag keeps only one delayed refresh
        // pending.
        tick();
        // If the system recreates the service, tick stops it again unless a job is running.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ============================================================
    // 刷 UI：每秒从 Dl 拉一次在跑的任务算总进度
    // ============================================================

    private void tick() {
        int alive = 0;
        long done = 0, total = 0;
        double bps = 0;
        synchronized (Dl.ALL) {
            for (int i = 0; i < Dl.ALL.size(); i++) {
                Dl.Job j = Dl.ALL.get(i);
                if (j.running()) {
                    alive++;
                    done += j.done();
                    // Lengths are summed only while every one is known; one unknown length sets
                    // total to -1, so the bar stays indeterminate instead of passing 100%.
                    total = j.total > 0 && total >= 0 ? total + j.total : -1;
                    bps += j.bps;
                }
            }
        }
        if (alive == 0) {
            // 都结束了：撤掉前台通知并停掉服务
            ticking = false;
            try { stopForeground(true); } catch (Throwable ignored) {}
            stopSelf();
            return;
        }
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            try { nm.notify(NOTIFICATION_ID, build(alive, done, total, bps)); }
            catch (Throwable ignored) {}
        }
        // A refresh is already queued while ticking is true, so extra calls don't stack more
        // one-second loops.
        if (!ticking) { ticking = true;
            ui.postDelayed(new Runnable() { public void run() { ticking = false; tick(); } }, 1000);
        }
    }

    private Notification build(int alive, long done, long total, double bps) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.stat_sys_download);
        b.setContentTitle(alive >= 2 ? "正在下载 " + alive + " 个文件" : "正在下载");
        b.setContentText(line(done, total, bps));
        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        Intent it = new Intent(this, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // API 31 and later require a mutability flag on PendingIntents; this one is immutable.
        b.setContentIntent(PendingIntent.getActivity(this, 0, it,
                PendingIntent.FLAG_IMMUTABLE));
        if (alive == 0) {
            b.setProgress(0, 0, true);
        } else if (total > 0) {
            // Scale of 0 to 1000: 300 MB done of 1200 MB gives 250.
            b.setProgress(1000, (int) Math.min(1000, done * 1000 / total), false);
        } else {
            b.setProgress(0, 0, true);
        }
        return b.build();
    }

    private static String line(long done, long total, double bps) {
        String s = bytes(done);
        // Integer percent: 300 MB of 1200 MB reads "25%  ·  300.0 MB / 1.17 GB".
        if (total > 0) s = (done * 100 / total) + "%  ·  " + s + " / " + bytes(total);
        if (bps > 0) {
            // 1,572,864 B/s shows as "1.5 MB/s"; 512,000 B/s as "500 KB/s".
            s += "  ·  " + (bps >= 1024 * 1024
                    ? String.format(Locale.US, "%.1f MB/s", bps / (1024 * 1024))
                    : String.format(Locale.US, "%.0f KB/s", bps / 1024));
        }
        return s;
    }

    private static String bytes(long n) {
        if (n < 1024) return n + " B";
        // Rounded to whole KB: 1536 bytes shows as "2 KB".
        if (n < 1024 * 1024) return String.format(Locale.US, "%.0f KB", n / 1024.0);
        if (n < 1024L * 1024 * 1024)
            return String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024));
        return String.format(Locale.US, "%.2f GB", n / (1024.0 * 1024 * 1024));
    }
}
