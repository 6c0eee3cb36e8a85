/*
 * Checks a version endpoint for a newer build, asks the user whether to upgrade, and drives
 * installation of a downloaded APK. checkOnLaunch posts a silent check after DELAY_MS, while
 * checkManual runs one at once. Both go through check, which reads the JSON reply, compares its
 * versionCode with the installed one and opens showUpdateDialog; that dialog's confirm button
 * forwards url, name and code to XUpdate.start. resumePendingInstall reads the download id stored
 * under KEY_DL_ID in the "xylx_prefs" store, asks DownloadManager for its status and, on success,
 * hands the newest cached APK to installApk. installApk checks the archive's versionCode against
 * the expected and installed codes before opening the system installer, and it forgets the stored
 * id whenever it rejects a file.
 */
package com.garnevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用内更新：启动后延迟向服务器查询新版（/api/tpyunzs/version），
 * 有更高 versionCode 时弹框，用户确认后交给 XUpdate 下载；
 * 下载完成的 APK 校验版本后跳系统安装器。
 */
final class UpdateChecker {

    /**
     * Prefs key for a DownloadManager id. A missing value reads as -1, which resumePendingInstall
     * treats as nothing pending.
     */
    static final String KEY_DL_ID = "update_dl_id";
    private static final String KEY_SKIP  = "update_skip_"; // + versionCode ：已忽略的版本，静默检查跳过，手动检查不跳

    // 更新弹框"更新内容"上限（防服务器万一灌一长串把屏幕占满）
    private static final int MAX_NOTES = 8;
    /**
     * clip applies this to the version name and to each note line, so the dialog shows at most 8
     * note lines of up to 500 chars each.
     */
    private static final int MAX_TEXT  = 500;

    // 下载状态轮询间隔
    private static final long POLL_MS = 800;

    private UpdateChecker() {}

    // ── 入口 ────────────────────────────────────────────────────
    // 启动后延迟几秒静默检查：比当前高才弹框（升级按钮）；手动检查"已是最新"给个轻提示。
    static void checkOnLaunch(final MainActivity act) {
        // Posting to the main looper starts the check on the UI thread, after DELAY_MS (2500 ms).
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { check(act, false); }
        }, DELAY_MS);
    }

    // 手动检查：无论结果都给提示（已是最新 / 检查失败），并忽略"已忽略该版本"。
    static void checkManual(final MainActivity act) {
        // The toast is shown before the request, so the user gets feedback while the reply is
        // still pending.
        toast(act, "正在检查更新…");
        check(act, true);
    }

    // 若上次的升级下载已完成但还没装（用户取消了系统安装页），这里补一次复用该 APK
    // 的安装流程。只在本 APK 缓存文件存在时触发，不反复打扰。
    static void resumePendingInstall(MainActivity act) {
        SharedPreferences p = prefs(act);
        // The default of -1 means no download id was ever stored.
        long id = p.getLong(KEY_DL_ID, -1);
        if (id < 0) return;
        DownloadManager dm = dm(act);
        if (dm == null) return;
        Integer status = queryStatus(dm, id);          // null = 下载记录已不存在/已被系统清理，不可当作 SUCCESSFUL
        // A vanished record also drops the saved id, so later launches stop querying it.
        if (status == null) { p.edit().remove(KEY_DL_ID).apply(); return; }
        // 只认 SUCCESSFUL，其余状态一律不装
        if (status != DownloadManager.STATUS_SUCCESSFUL) return;
        // No expected code is known here, so the highest-numbered update-<N>.apk is picked and its
        // code is read back from the file name. If the name carries no number, codeOf gives -1 and
        // installApk then skips the expected-code comparison.
        File f = fileForUpdate(act);
        if (f != null && f.exists() && f.length() > 0) {
            installApk(act, f, codeOf(f));
        } else {
            // The download is recorded as successful but no usable file exists, so the id is
            // forgotten and this branch is not retried.
            p.edit().remove(KEY_DL_ID).apply();
        }
    }

    // ── 检查 ────────────────────────────────────────────────────
    private static final long DELAY_MS = 2500;

    private static void check(final MainActivity act, final boolean manual) {
        String base = "https://update-server.example";
        if (base == null || base.isEmpty()) return; // 未配置服务器地址：直接返回
        String path = "/api/tpyunzs/version?app=tpyunzs";
        // Api.getJson calls ok with the parsed body or fail with a message. Silent checks
        // (manual=false) stay quiet on every failure path; only manual checks show a toast.
        Api.getJson(base, path, null, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject j) {
                try {
                    // 网络层成功但业务层异常 → 不当"已是最新"。
                    String err = Api.envelopeError(j);
                    if (err != null) {
                        if (manual) toast(act, "服务器返回异常，稍后再试");
                        return;
                    }
                    JSONObject u = j.optJSONObject("update");
                    String latest = "已是最新版本 " + Installer.version(act);
                    // No "update" object means the server has nothing newer to offer.
                    if (u == null) { if (manual) toast(act, latest); return; }
                    int newCode = u.optInt("versionCode", 0);
                    // For example, server 15 and installed 14 goes on; a server code of 14 or
                    // less, or a missing versionCode (0), ends the check here.
                    if (newCode <= currentCode(act)) { if (manual) toast(act, latest); return; }
                    String url = u.optString("downloadUrl", "");
                    if (url == null || url.isEmpty()) {
                        // 有新版但服务器没给下载地址：手动检查得给个提示解释为啥点了没反应
                        if (manual) toast(act, "服务器还没放好升级包");
                        return;
                    }
                    SharedPreferences p = prefs(act);
                    // The skip flag is stored per code, so skipping 15 does not hide a later 16.
                    if (!manual && p.getBoolean(KEY_SKIP + newCode, false)) return; // 静默检查尊重"暂不"
                    // versionName falls back to the numeric code as text. size defaults to -1,
                    // which leaves the size out of the dialog.
                    showUpdateDialog(act, clip(u.optString("versionName", String.valueOf(newCode))),
                            newCode, url, u.optLong("size", -1), u.optJSONArray("notes"), manual);
                } catch (Throwable t) {
                    // Any exception while reading the reply is reported only for manual checks.
                    if (manual) toast(act, "检查更新失败");
                }
            }
            @Override public void fail(String c) {
                if (manual) toast(act, "检查更新失败：" + c);
            }
        });
    }

    private static int currentCode(Context c) {
        // Falls back to 0 if package info can't be read. Any positive server code then counts as
        // newer, and the downgrade test in installApk passes for any positive archive code.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Throwable t) { return 0; }
    }

    // ── 弹窗（系统对话框）──────────────────────────────────────────
    //   - 静默检查（manual=false）：取消 = 暂不 + 记"以后不再提示该版本"；
    //   - 手动检查（manual=true） ：取消 = 仅关窗（已主动点检查，不记跳过）。
    private static void showUpdateDialog(final MainActivity act, String name, final int newCode,
                                         final String url, long size, JSONArray notes, final boolean manual) {
        StringBuilder msg = new StringBuilder();
        msg.append("最新版本 ").append(name).append("（当前 ").append(Installer.version(act)).append("）");
        // For example, 5,242,880 bytes shows as "5.0 MB".
        if (size > 0) msg.append("　").append(human(size));
        if (notes != null && notes.length() > 0) {
            msg.append("\n\n更新内容：");
            // Stops after MAX_NOTES entries. Entries that are blank after trimming are dropped, so
            // fewer bullets than MAX_NOTES can appear.
            for (int i = 0; i < notes.length() && i < MAX_NOTES; i++) {
                String n = clip(notes.optString(i, "")).trim();
                if (!n.isEmpty()) msg.append("\n· ").append(n);
            }
        }
        msg.append("\n\n覆盖安装，登录状态和记录都保留。");

        new AlertDialog.Builder(act)
                .setTitle("发现新版本")
                .setMessage(msg.toString())
                .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                    // Confirming writes nothing to prefs, so a later silent check offers the same
                    // version again if it still isn't installed.
                    @Override public void onClick(DialogInterface d, int w) { startDownload(act, url, name, newCode); }
                })
                .setNegativeButton(manual ? "取消" : "暂不", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Back-press or an outside tap (setCancelable) does not run this listener,
                        // so only the button records a skip.
                        if (!manual)
                            prefs(act).edit().putBoolean(KEY_SKIP + newCode, true).apply();
                    }
                })
                .setCancelable(true)
                .create().show();
    }

    // ── 下载 ────────────────────────────────────────────────────
    private static void startDownload(final MainActivity act, final String url, String name,
                                      final int expectCode) {
        // 下载与安装交给通用更新器 XUpdate。
        XUpdate.start(act, url, name, expectCode);
    }

    // 清理目录下除 keepName 外的所有 .apk 文件。
    static void cleanStaleApks(File updDir, String keepName) {
        if (updDir == null) return;
        File[] fs = updDir.listFiles();
        if (fs == null) return;
        for (File f : fs)
            if (f.isFile() && f.getName().endsWith(".apk") && !f.getName().equals(keepName))
                try { f.delete(); } catch (Throwable ignore) {}
    }

    static void pollInstall(final Activity act, final long id, final int expectCode) {
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override public void run() {
                DownloadManager dm = dm(act);
                if (dm == null) return;
                Integer status = queryStatus(dm, id);          // null = 记录已不存在（被系统清理），停轮询不空装
                if (status == null) return;
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    File f = fileForUpdate(act, expectCode);
                    if (f != null && f.exists() && f.length() > 0) {
                        // 版本校验在 installApk 内
                        installApk(act, f, expectCode);
                    } else {
                        // 下载记录成功但文件不在/为空 — 不空装、给提示
                        toast(act, "升级包下载失败，请重试");
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    toast(act, "升级包下载失败，请重试");
                } else {
                    h.postDelayed(this, POLL_MS);
                }
            }
        }, POLL_MS);
    }

    /** 保留一份副本并确认安装条件后，校验 APK 版本，通过则跳系统安装器。
     *  expectCode = 期望的 versionCode；≤0 表示不校验是否等于期望值。 */
    private static void installApk(Activity act, File f, int expectCode) {
        // PubCopy.keep and Installer.ensure run before any version check. When ensure returns
        // false the method stops and the file stays in place.
        PubCopy.keep(act, f);
        if (!Installer.ensure(act, f)) return;
        // 安装前校验：读出目标 APK 的 versionCode。
        int apkCode = 0;
        try {
            // Reads the archive's manifest without installing it. A null result means the file
            // isn't a parseable APK, so the file and the saved id are dropped.
            PackageInfo pi = act.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), 0);
            if (pi == null) {
                toast(act, "升级包校验失败，已清理，请重新下载");
                f.delete();
                prefs(act).edit().remove(KEY_DL_ID).apply();
                return;
            }
            apkCode = pi.versionCode;
        } catch (Throwable ignore) {}
        // 包的 versionCode 必须等于期望的更新版本，否则清理重下
        if (expectCode > 0 && apkCode != expectCode) {
            // For example, expected 15 but the archive says 14 leads to a toast, deletion of the
            // file and removal of the id. An exception while reading leaves apkCode at 0, which
            // fails this test whenever a code is expected.
            toast(act, "下载到了旧包（v" + apkCode + "），已清理，请重新下载");
            f.delete();
            prefs(act).edit().remove(KEY_DL_ID).apply();
            return;
        }
        // 不准降级：新包 versionCode 必须 > 当前已装
        if (apkCode > 0 && apkCode <= currentCode(act)) {
            // An archive that is not newer than the installed app is dropped without a toast.
            f.delete();
            prefs(act).edit().remove(KEY_DL_ID).apply();
            return;
        }

        // UpdateProvider turns the file into a content URI. The read-grant flag lets the installer
        // open it, and NEW_TASK starts it in a task of its own.
        Uri uri = UpdateProvider.uriForApk(act, f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { act.startActivity(intent); }
        catch (Throwable t) { toast(act, "打不开安装页面，请重试"); }
    }

    // ── 小工具 ──────────────────────────────────────────────────
    static DownloadManager dm(Context c) {
        return (DownloadManager) c.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    static SharedPreferences prefs(Context c) {
        // The download id and all skip flags live in this one "xylx_prefs" file.
        return c.getApplicationContext().getSharedPreferences("xylx_prefs", Context.MODE_PRIVATE);
    }

    // 查下载状态，区分"处理中"与"记录不存在"：
    // 返回 DownloadManager.STATUS_* 代表记录存在；返回 null 代表下载记录
    // 不在了或查询出错。调用方对 null 一律不当作 SUCCESSFUL。
    private static Integer queryStatus(DownloadManager dm, long id) {
        Cursor c = null;
        try {
            // Filtering by id yields at most one row.
            c = dm.query(new DownloadManager.Query().setFilterById(id));
            if (c == null) return null;
            // The value -1 marks an empty cursor, and it is turned into null below, the same as a
            // missing record.
            int st = -1;
            if (c.moveToFirst())
                st = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            return st < 0 ? null : st;
        } catch (Throwable t) {
            return null; // query 异常视同"当前不可用"
        } finally {
            // Closing in finally releases the cursor on every return path, including the exception
            // path.
            if (c != null) try { c.close(); } catch (Throwable ig) {}
        }
    }

    /** 下载目标文件：app 专属外部目录下 update/update-<versionCode>.apk；无外部目录时返回 null。 */
    static File fileForUpdate(Context c, int versionCode) {
        // getExternalFilesDir returns null when external storage isn't available.
        File d = c.getExternalFilesDir(null);
        if (d == null) return null;
        // For example, code 15 gives <ext>/update/update-15.apk. The directory is not created
        // here.
        return new File(d, "update" + File.separator + "update-" + versionCode + ".apk");
    }

    /** 取 update/ 下版本号最大的 .apk（resume 用，此时不知道期望的 code）。 */
    static File fileForUpdate(Context c) {
        File d0 = c.getExternalFilesDir(null);
        if (d0 == null) return null;
        File d = new File(d0, "update");
        // listFiles returns null when update/ does not exist.
        File[] fs = d.listFiles();
        if (fs == null) return null;
        File best = null; int bestC = -1;
        for (File f : fs) {
            if (!f.isFile() || !f.getName().endsWith(".apk")) continue;
            int code = -1;
            if (f.getName().startsWith("update-")) {
                // Strips the prefix and the 4-char ".apk" suffix, so update-15.apk gives "15".
                String num = f.getName().substring("update-".length(), f.getName().length() - 4);
                try { code = Integer.parseInt(num); } catch (Throwable ignore) {}
            }
            // Files whose number can't be read score -1, so any parsed number wins. Among equal
            // scores the first file listed is kept.
            if (best == null || code > bestC) { best = f; bestC = code; }
        }
        return best;
    }

    /** update-<N>.apk → N；解析失败 -1 */
    private static int codeOf(File f) {
        // A null file yields an empty name and therefore -1.
        String n = (f == null) ? "" : f.getName();
        if (!n.startsWith("update-")) return -1;
        try { return Integer.parseInt(n.substring("update-".length(), n.length() - 4)); }
        catch (Throwable ignore) { return -1; }
    }

    private static String human(long b) {
        // For example, 512,000 bytes gives "500 KB". Locale.US keeps the dot as the decimal
        // separator.
        if (b >= 1024 * 1024) return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024));
        return String.format(Locale.US, "%.0f KB", b / 1024.0);
    }

    private static String clip(String s) {
        if (s == null) return "";
        // Cuts at MAX_TEXT chars. Null becomes empty, so callers can call trim on the result.
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    private static void toast(Context c, String s) {
        if (s != null) Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }
}
