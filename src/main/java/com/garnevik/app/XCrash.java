/*
 * The process-wide crash catcher and the error log's way out. install puts an uncaught-exception
 * handler in front of the one already there: it writes the crash into XErrors' local log through
 * recordCrash and then hands the same thread and exception on, so the system still ends the
 * process as before. dump is the text both use for a throwable: a few header lines (time, thread,
 * Android, device; XErrors leaves those out of a fingerprint) and the full stack with its causes.
 * uploadSync posts one log entry to the app's API base and is called off the main thread.
 */
package com.garnevik.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class XCrash {
    private XCrash() {}

    /** Where uploads go, under the API base the user set. */
    private static final String PATH = "/api/errors";

    /** The handler install sets; next is the one that was in place before it. */
    private static final class Catcher implements Thread.UncaughtExceptionHandler {
        final Context app;
        final Thread.UncaughtExceptionHandler next;
        Catcher(Context app, Thread.UncaughtExceptionHandler next) { this.app = app; this.next = next; }

        @Override public void uncaughtException(Thread t, Throwable e) {
            // Writing the log must never stop the hand-on: the previous handler ends the process.
            try { XErrors.recordCrash(app, dump(t, e)); } catch (Throwable ignore) { }
            if (next != null) next.uncaughtException(t, e);
        }
    }

    public static void install(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // A second install replaces the first one instead of chaining behind it, so one crash is
        // written once.
        if (prev instanceof Catcher) prev = ((Catcher) prev).next;
        Thread.setDefaultUncaughtExceptionHandler(new Catcher(app, prev));
    }

    /** A short toast, shown on the main thread whichever thread asks. */
    public static void toast(final Context ctx, final String msg) {
        if (ctx == null || msg == null) return;
        Runnable show = new Runnable() { public void run() {
            try { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) { }
        }};
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }

    public static String dump(Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        pw.println("thread: " + (t == null ? "?" : t.getName()));
        pw.println("android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
        if (e == null) pw.println("(无异常对象)"); else e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * POSTs {tag, version, entry} as JSON to {base}/api/errors and waits for the answer. Failures
     * are dropped: the entry stays in the local log either way.
     */
    public static void uploadSync(Context ctx, String entry, String tag) {
        if (ctx == null || entry == null) return;
        HttpURLConnection c = null;
        try {
            // the API base as MainActivity reads it
            String base = MainActivity.normalizeBase(ctx.getSharedPreferences(MainActivity.PREFS_NAME,
                    Context.MODE_PRIVATE).getString(MainActivity.KEY_BASE, null));
            if (base == null) base = MainActivity.DEFAULT_BASE;
            JSONObject body = new JSONObject().put("tag", tag == null ? "" : tag)
                    .put("version", Installer.version(ctx)).put("entry", entry);
            byte[] b = body.toString().getBytes("UTF-8");
            c = (HttpURLConnection) new URL(base + PATH).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(b.length);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            try { os.write(b); } finally { os.close(); }
            c.getResponseCode();
        } catch (Throwable ignore) {
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
