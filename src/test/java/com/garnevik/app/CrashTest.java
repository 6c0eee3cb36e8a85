/*
 * Tests the crash handling that the app sets up and the XErrors log. An exception thrown on the
 * main looper is handed to the thread's uncaught-exception handler, the same way the runtime would
 * hand it over. The test then checks that XErrors logs it, reports it and clears it. A second test
 * records an error directly, waits for ErrorSink to receive its upload, and checks that token-like
 * values in the entry were masked.
 */
package com.garnevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ErrorSink;
import support.Jobs;

/** The crash catcher App installs, XErrors' log and its upload to the error stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @Test public void mainThreadCrashIsLoggedReportedAndCleared() {
        Application app = RuntimeEnvironment.getApplication();
        // The shell is launched before the crash is posted, so the app is already running when the
        // exception reaches the thread's handler.
        ShellTest.launch();
        new Handler(Looper.getMainLooper()).post(() -> { throw new IllegalStateException("boom"); });
        try {
            // Idling the looper runs the posted runnable, and its exception propagates out of
            // idle(); reaching fail means nothing was thrown.
            shadowOf(Looper.getMainLooper()).idle();
            fail("no crash");
        } catch (IllegalStateException e) {
            // What the runtime does with an exception that leaves the main loop.
            Thread t = Thread.currentThread();
            t.getUncaughtExceptionHandler().uncaughtException(t, e);
        }
        String log = XErrors.read(app);
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom"));
        // The runnable's lambda is defined in this class, so the logged stack trace must contain a
        // frame from this test.
        assertTrue(log, log.contains("at com.garnevik.app.CrashTest"));
        String report = XErrors.buildReport(app);
        // A single crash makes the report count exactly one entry.
        assertTrue(report, report.contains("共 1 条异常") && report.contains("boom"));
        XErrors.clear(app);
        assertEquals(0, XErrors.count(app));
        // After clear() the report falls back to its empty-log text instead of listing entries.
        assertTrue(XErrors.buildReport(app).contains("(暂未收集到异常记录)"));
    }

    @Test public void recordedErrorIsUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File kept = Jobs.folder("errors");
        ErrorSink.serve(kept);
        // The detail carries a sign query parameter, a token= pair and a bearer header. The
        // asserts below expect the sign parameter to be gone, while the token and bearer values
        // are replaced by ***.
        XErrors.record(app, "PARSE", "蓝奏分享解析失败", "GET https://lanzou.example/x?sign=1 token=abc\nAuthorization: Bearer tk-9f3");
        // The upload is asynchronous, so the test polls until ErrorSink has written the first
        // upload as 0.json.
        Jobs.until("upload", () -> new File(kept, "0.json").exists());
        JSONObject got = new JSONObject(Files.readString(new File(kept, "0.json").toPath()));
        assertEquals("PARSE", got.getString("tag"));
        String entry = got.getString("entry");
        assertTrue(entry, entry.contains("蓝奏分享解析失败") && entry.contains("token=***") && !entry.contains("sign=1"));
        assertTrue(entry, entry.contains("Authorization: Bearer ***") && !entry.contains("tk-9f3"));
        // Uploading does not remove the local record, so the count stays at one.
        assertEquals(1, XErrors.count(app));
    }
}
