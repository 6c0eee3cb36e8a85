/*
 * Runs a foreground service with an ongoing, low-priority notification so downloads keep running
 * in the background. start() launches it. onCreate restores tasks through XDl.restore before
 * checking whether any are active. onStartCommand always calls startForeground and then stops the
 * service if nothing is active. stopIfIdle and hasActive read task states from XDl.ALL.
 * START_STICKY lets the system recreate the service, and onCreate then restores tasks again.
 */
package com.garnevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

// 下载保活前台服务：有下载任务时以常驻通知运行在前台，空闲时自动停止。
public final class XDlService extends Service {
    private static final String CHANNEL = "xdl_keepalive";
    private static final int NOTIFY_ID = 4102;

    public static void start(Context c) {
        if (c == null) return;
        try {
            Intent i = new Intent(c, XDlService.class);
            // From API 26 the service must be started with startForegroundService, which obliges
            // it to call startForeground soon after starting.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Throwable ignore) {
        }
    }

    public static void stopIfIdle(Context c) {
        // Does nothing while any task still counts as active.
        if (c == null || hasActive()) return;
        try {
            c.stopService(new Intent(c, XDlService.class));
        } catch (Throwable ignore) {
        }
    }

    // 状态 1（下载中）、5（已暂停）、7 视为仍需保活。
    public static boolean hasActive() {
        try {
            // Walks XDl.ALL while holding its monitor; any exception is treated as no active task.
            synchronized (XDl.ALL) {
                for (XDl.Task t : XDl.ALL) {
                    if (t.job.state == Dl.RUNNING || t.job.state == XDl.PAUSED
                            || t.job.state == XDl.WAITING) return true;
                }
            }
        } catch (Throwable ignore) {
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            XDl.restore(this); // 启动时恢复下载任务
            if (hasActive()) startForeground(NOTIFY_ID, buildNotification());
        } catch (Throwable ignore) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Called before the idle check, so startForeground runs even when the service then
            // stops itself.
            startForeground(NOTIFY_ID, buildNotification());
        } catch (Throwable ignore) {
        }
        if (!hasActive()) stopSelf();
        return START_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Low importance, no sound and no badge keep the notification quiet. Creating a
            // channel again with the same id does no harm.
            NotificationChannel ch = new NotificationChannel(CHANNEL, "后台下载", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            if (nm != null) nm.createNotificationChannel(ch);
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("示例助手").setContentText("后台下载保持运行")
                .setOngoing(true).setShowWhen(false).setPriority(Notification.PRIORITY_LOW).setOnlyAlertOnce(true);
        // Secret visibility hides the notification on the lock screen.
        b.setVisibility(Notification.VISIBILITY_SECRET);
        return b.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }
}
