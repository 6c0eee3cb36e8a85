/*
 * Downloads an update package through the system DownloadManager and hands it to the install
 * path. start clears old packages from the update folder, enqueues the download to
 * UpdateChecker.fileForUpdate(code), keeps the download id under UpdateChecker.KEY_DL_ID (where
 * resumePendingInstall looks after a restart) and lets UpdateChecker.pollInstall watch it;
 * once the download has succeeded, pollInstall checks the package and opens the installer.
 */
package com.garnevik.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.net.Uri;

import java.io.File;

/**
 * 通用更新器：系统下载器下载升级包 → 记下下载 id → 下载完成后交给 UpdateChecker 校验并安装。
 */
final class XUpdate {
    private XUpdate() {}

    static void start(Activity act, String url, String versionName, int versionCode) {
        File f = UpdateChecker.fileForUpdate(act, versionCode);
        DownloadManager dm = UpdateChecker.dm(act);
        if (f == null || dm == null) { XCrash.toast(act, "存储不可用，没法下载升级包"); return; }
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) { XCrash.toast(act, "存储不可用，没法下载升级包"); return; }
        // DownloadManager writes to a new name when the target exists, so a leftover of the same
        // version goes too.
        f.delete();
        UpdateChecker.cleanStaleApks(dir, f.getName());
        long id;
        try {
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("升级包 " + versionName)
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationUri(Uri.fromFile(f));
            id = dm.enqueue(r);
        } catch (Throwable t) { XCrash.toast(act, "升级包下载失败，请重试"); return; }
        UpdateChecker.prefs(act).edit().putLong(UpdateChecker.KEY_DL_ID, id).apply();
        XCrash.toast(act, "开始下载升级包，下载完会自动打开安装");
        UpdateChecker.pollInstall(act, id, versionCode);
    }
}
