/*
 * Handles installing an APK around Android 8's "install unknown apps" permission. `ensure` checks
 * that permission; when it is missing, it stores the APK's absolute path under one preferences key
 * and opens the settings page. `retry` later reads that key and, once the permission is granted
 * and the file still exists, clears the key and calls `install`. Only one pending path is kept, so
 * a later save overwrites an earlier one. `install` prefers a content URI from `UpdateProvider`,
 * looked up by reflection.
 */
package com.garnevik.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

/**
 * 统一安装入口。没有"安装未知应用"权限时，把安装包路径存到私有 SharedPreferences，
 * 提示并打开授权设置页；用户授权后回到 App 时由 {@link #retry} 继续安装。
 * 已有权限就清掉挂着的记录，由调用方直接安装。
 */
public final class Installer {
    private Installer() {}

    private static final String PREFS = "xylx_prefs";
    private static final String KEY = "pending_install";

    /** Android 8+ 检查"安装未知应用"权限。
     *  无权限：存一份 pending + 提示并打开授权页，返回 false（调用方别再装）；
     *  有权限：清掉残留的 pending，返回 true。检测本身出错时也返回 true。 */
    public static boolean ensure(Context ctx, File apk) {
        try {
            // `canRequestPackageInstalls` exists from SDK 26 on; on older releases this check is
            // skipped and `ensure` returns true unless something throws.
            if (Build.VERSION.SDK_INT >= 26 && !ctx.getPackageManager().canRequestPackageInstalls()) {
                save(ctx, apk);
                toast(ctx, "请先允许「安装未知应用」，开启后返回会自动继续安装");
                try {
                    Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + ctx.getPackageName()));
                    // `NEW_TASK` is needed because `ctx` may be an Application or Service context
                    // rather than an Activity.
                    s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(s);
                } catch (Throwable ignore) { toast(ctx, "请到 设置 → 应用 → 特殊权限 里允许安装应用"); }
                return false;
            }
            clear(ctx);   // 能装了，清掉可能残留的旧 pending
            return true;
        } catch (Throwable t) { return true; }   // 检测异常时别挡安装
    }

    /** App 回到前台时调用：挂着的安装包文件还在、且已有安装权限就装一次；
     *  文件不在了就清掉 pending。 */
    public static void retry(Context ctx) {
        try {
            SharedPreferences sp = prefs(ctx);
            String path = sp.getString(KEY, null);
            if (path == null) return;
            File apk = new File(path);
            // A file that has been deleted drops the pending entry, so later foreground returns
            // stop checking a missing path.
            if (!apk.exists()) { clear(ctx); return; }
            // Still no permission: the pending path is kept, so the next foreground return tries
            // again.
            if (Build.VERSION.SDK_INT >= 26 && !ctx.getPackageManager().canRequestPackageInstalls()) return;
            // The key is cleared before launching, so if the installer fails to open it is not
            // tried again automatically.
            clear(ctx);
            install(ctx, apk);
        } catch (Throwable t) {}
    }

    /** 调起系统安装器：优先用 UpdateProvider 映射出的 content:// URI，拿不到就退回 file://；
     *  带 FLAG_GRANT_READ_URI_PERMISSION 和 NEW_TASK。拉起失败时 toast 提示去下载目录手动安装。 */
    public static void install(Context ctx, File apk) {
        Uri uri = null;
        try {
            // 通过反射取 UpdateProvider 映射的 content:// URI
            Class<?> up = Class.forName("com.garnevik.app.UpdateProvider");
            // The method is called as static (null receiver); a missing class or method, or a
            // non-Uri result, leaves `uri` null.
            Object u = up.getMethod("uriForApk", Context.class, File.class).invoke(null, ctx, apk);
            if (u instanceof Uri) uri = (Uri) u;
        } catch (Throwable ignore) {}
        try {
            if (uri == null) {
                // 没拿到 content:// 时兜底 file://
                uri = Uri.fromFile(apk);
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   // 授予安装器读取 URI 的权限
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);          // 可能从非 Activity 上下文拉起
            ctx.startActivity(i);
        } catch (Throwable t) {
            toast(ctx, "打不开安装页面，请到 Download/星辰助手 手动安装");
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
    private static void save(Context ctx, File apk) {
        try { prefs(ctx).edit().putString(KEY, apk.getAbsolutePath()).apply(); } catch (Throwable t) {}
    }
    private static void clear(Context ctx) {
        try { prefs(ctx).edit().remove(KEY).apply(); } catch (Throwable t) {}
    }

    private static void toast(Context ctx, String msg) {
        try { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show(); } catch (Throwable t) {}
    }

    /** 当前自身 versionName；取不到时为空串。 */
    public static String version(Context ctx) {
        // `versionName` can be null here; `tag` treats null the same as empty.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable t) { return ""; }
    }
    /** 版本号带 v 前缀：1.0.088 → "v1.0.088"；取不到版本时为空串。 */
    public static String tag(Context ctx) { String v = version(ctx); return v == null || v.length() == 0 ? "" : "v" + v; }
}
