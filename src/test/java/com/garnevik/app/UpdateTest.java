/*
 * Runs the in-app update path against UpdateServer, which serves a packed APK and its notes from a
 * folder. The check at launch shows a dialog, the positive button enqueues a DownloadManager
 * request, and the finished file is either handed to the installer or deleted when its version
 * code differs. Robolectric's DownloadManager only records requests, so download() looks up the id
 * the app saved under update_dl_id, copies the request's URI to its destination and marks it
 * successful. Install permission is switched on the shadow package manager, and started() scans
 * the activity's started intents for one action.
 */
package com.garnevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Jobs.click;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;
import support.Jobs;

/** 检查更新 → 发现新版本 → 立即升级 → DownloadManager → 校验 → 安装器, against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Application app;
    private File dir;
    private UpdateServer server;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = Jobs.folder("update");
        server = UpdateServer.serve(dir);
        // Each test starts without install permission, and the tests that need it grant it
        // themselves.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);   // a static of the shadow
    }

    /** Later tests' launches find no update. */
    @After public void tearDown() {
        UpdateServer.serve(Jobs.folder("none"));
    }

    private static MainActivity launch() {
        return ShellTest.launch().get();
    }

    /** Jobs.until with the app's clock moving on, so its delayed posts (the launch check, polling) run. */
    private static void later(String what, BooleanSupplier cond) {
        Jobs.until(what, Duration.ofMillis(500), cond);
    }

    private File pack(int code, String name) throws Exception {
        // Every package carries the app's own package name; only the version code and name differ
        // between tests.
        return UpdateServer.pack(dir, "app.apk", "com.garnevik.app", code, name);
    }

    /** The silent check on launch, until its dialog shows. */
    private AlertDialog offered() {
        later("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * What the system download service does with the request XUpdate enqueued (Robolectric's
     * shadow stores it only): fetch its URI into its destination, then mark it successful.
     */
    private File download() throws Exception {
        // The app saves the enqueued request id under update_dl_id; -1 is the default when nothing
        // was saved.
        long id = app.getSharedPreferences("xylx_prefs", 0).getLong("update_dl_id", -1);
        ShadowDownloadManager dm = shadowOf(app.getSystemService(DownloadManager.class));
        DownloadManager.Request r = dm.getRequest(id);
        // The request's destination URI gives a plain file path, and the copy replaces any earlier
        // file there.
        File to = new File(shadowOf(r).getDestination().getPath());
        try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set only once the bytes are in place, so a check of it finds the file
        // already complete.
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return to;
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(MainActivity a, String action) {
        later(action, () -> {
            Intent i = shadowOf(a).peekNextStartedActivity();
            // Started intents with other actions are taken off the queue until one matches or the
            // queue is empty. The match stays in the queue for the get below.
            while (i != null && !action.equals(i.getAction())) { shadowOf(a).getNextStartedActivity(); i = shadowOf(a).peekNextStartedActivity(); }
            return i != null;
        });
        // Returns the matching intent and removes it from the queue.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void newerVersionDownloadsAndOpensTheInstaller() throws Exception {
        File apk = pack(15, "1.5");
        // notes.txt supplies the release notes, which the dialog's message is expected to include.
        Files.writeString(new File(dir, "notes.txt").toPath(), "修好了搜索");
        MainActivity a = launch();
        AlertDialog d = offered();
        assertEquals("发现新版本", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("修好了搜索"));
        press(d, DialogInterface.BUTTON_POSITIVE);
        File got = download();
        // The file is named after version code 15 inside the app's external files update folder.
        assertEquals(new File(app.getExternalFilesDir(null), "update/update-15.apk"), got);

        // Without "install unknown apps" the settings page opens and the package waits.
        assertEquals(Uri.parse("package:com.garnevik.app"), started(a, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getData());
        // No second download() runs after this, so the later install has to come from this kept
        // file.
        assertTrue(got.exists());

        // Allowed, and back in the app: the finished download is verified and handed to the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity b = launch();
        Intent in = started(b, Intent.ACTION_VIEW);
        // The data URI is the one UpdateProvider builds for that file, so the installer reads the
        // APK through the app's provider.
        assertEquals(UpdateProvider.uriForApk(app, got), in.getData());
        assertEquals("application/vnd.android.package-archive", in.getType());
        try (Cursor c = app.getContentResolver().query(in.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The provider reports a size equal to the packed APK's length.
            assertEquals(apk.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test public void sameVersionIsLatest() throws Exception {
        // Code 14 is answered as no newer version, so the manual check from settings ends in the
        // latest-version toast naming 1.4.
        pack(14, "1.4");
        MainActivity a = launch();
        // The settings dialog opened by the long press holds the 检查更新 button.
        Jobs.view(ShellTest.root(a), MainActivity.TAB_BRAND).performLongClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "检查更新");
        later("toast", () -> "已是最新版本 1.4".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void skippedVersionIsNotOfferedAgain() throws Exception {
        pack(15, "1.5");
        launch();
        // The negative button skips version 15, and that choice is saved as update_skip_15.
        press(offered(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.getSharedPreferences("xylx_prefs", 0).getBoolean("update_skip_15", false));
        // Clearing the shadow's record of dialogs lets the null check below tell whether the
        // second launch showed any dialog.
        ShadowAlertDialog.reset();
        launch();
        // Asked twice, and the app's request thread has handed its answer to the main thread.
        later("second check", () -> server.asked() >= 2
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("api")));
        // Runs the answer that was handed over, so any dialog the app would show exists before the
        // null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void packageOfAnotherCodeIsDeleted() throws Exception {
        pack(15, "1.5");
        MainActivity a = launch();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog d = offered();
        // Packing 16 after the offer for 15 makes the downloaded file's version code differ from
        // the one offered.
        pack(16, "1.6");   // the server's file changed after it answered
        press(d, DialogInterface.BUTTON_POSITIVE);
        File got = download();
        // The package with a different code is deleted, and the toast names the code it found,
        // v16.
        later("rejected", () -> !got.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("v16"));
        // The saved download id is put back to its default.
        assertEquals(-1, app.getSharedPreferences("xylx_prefs", 0).getLong("update_dl_id", -1));
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
    }
}
