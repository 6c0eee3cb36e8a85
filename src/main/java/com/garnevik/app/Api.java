/*
 * The app's JSON calls to its server. Each call runs on its own thread and reports on the main
 * thread through Cb: ok with the parsed body (also for an HTTP error whose body is JSON, so that
 * envelopeError can read the server's message), fail with a readable message otherwise. Replies
 * use the envelope {code, message, data}: code 0 or 200 (or none) is success.
 */
package com.garnevik.app;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLException;

final class Api {
    private Api() {}

    /**
     * Each call ends in exactly one callback, posted to the main thread: fail when the request
     * threw or the reply was not JSON, otherwise ok with a non-null object.
     */
    interface Cb<T> {
        void ok(T value);
        void fail(String message);
    }

    /**
     * Also caps the connect timeout of every call, so a long POST timeout only lengthens the read.
     */
    private static final int GET_TIMEOUT_MS = 15_000;
    /**
     * Lets the worker thread hand its result to the main looper, where UI code in the callbacks
     * may run.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void getJson(String base, String path, Map<String, String> headers, Cb<JSONObject> cb) {
        call("GET", base, path, headers, null, GET_TIMEOUT_MS, cb);
    }

    static void postJson(String base, String path, JSONObject body, int timeoutMs, Cb<JSONObject> cb) {
        // POST sends no extra headers; with timeoutMs 60000 the connect timeout is min(60000,
        // 15000) = 15000 and the read timeout 60000.
        call("POST", base, path, null, body, timeoutMs, cb);
    }

    /** The envelope's failure as a message, or null when it says success. */
    static String envelopeError(JSONObject env) {
        if (env == null) return "服务器没有返回内容";
        // A reply without code counts as 0, so a bare JSON object is treated as success.
        int code = env.optInt("code", 0);
        if (code == 0 || code == 200) return null;
        // message is preferred, then msg; {code: 500} with neither gives the generic text with 500
        // in it.
        String msg = env.optString("message", env.optString("msg", ""));
        return msg.isEmpty() ? "服务器返回错误（" + code + "）" : msg;
    }

    /** A network failure in words the user can act on. */
    static String describe(Throwable t) {
        if (t instanceof SocketTimeoutException) return "连接超时，稍后再试";
        if (t instanceof UnknownHostException) return "找不到服务器，检查网络或接口地址";
        if (t instanceof ConnectException) return "连不上服务器，检查网络或接口地址";
        if (t instanceof SSLException) return "安全连接失败";
        String m = t == null ? null : t.getMessage();
        // Falls back to the exception's own message, then to its toString; a null t yields the
        // text "null".
        return m == null || m.isEmpty() ? String.valueOf(t) : m;
    }

    private static void call(final String method, final String base, final String path,
            final Map<String, String> headers, final JSONObject body, final int timeoutMs,
            final Cb<JSONObject> cb) {
        new Thread(new Runnable() { public void run() {
            JSONObject out = null;
            String err = null;
            HttpURLConnection c = null;
            try {
                // Trailing slashes are stripped so a base ending in "api//" joined with a path
                // starting with "/" leaves a single slash between them.
                String b = base == null ? "" : base.replaceAll("/+$", "");
                c = (HttpURLConnection) new URL(b + path).openConnection();
                c.setRequestMethod(method);
                c.setConnectTimeout(Math.min(timeoutMs, GET_TIMEOUT_MS));
                c.setReadTimeout(timeoutMs);
                // Set before the caller's headers, so a header map may replace Accept.
                c.setRequestProperty("Accept", "application/json");
                if (headers != null) {
                    for (Map.Entry<String, String> h : headers.entrySet()) {
                        c.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream o = c.getOutputStream()) {
                        o.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = c.getResponseCode();
                // For status 400 and above the error stream is read, so a JSON error body still
                // reaches ok and envelopeError; a null error stream reads as "".
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                String text = read(in);
                try {
                    out = new JSONObject(text);
                } catch (Exception notJson) {
                    // Empty or non-JSON text lands here: an HTTP error is reported with its
                    // status, anything else as not JSON.
                    err = code >= 400 ? "服务器错误 HTTP " + code : "服务器返回的不是 JSON";
                }
            } catch (Throwable t) {
                // Catching Throwable, bad URLs and runtime errors included, guarantees the
                // callback below is still posted.
                err = describe(t);
            } finally {
                if (c != null) c.disconnect();
            }
            // Copied into finals because the posted Runnable can only capture effectively final
            // locals.
            final JSONObject res = out;
            final String msg = err;
            MAIN.post(new Runnable() { public void run() {
                if (msg != null) cb.fail(msg); else cb.ok(res);
            }});
        }}, "api").start();
    }

    static String read(InputStream in) throws java.io.IOException {
        // A missing stream gives empty text, which the caller's JSON parse then rejects.
        if (in == null) return "";
        try (InputStream i = in) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Copies in 8 KB chunks until read returns -1; the stream is closed by the
            // try-with-resources.
            for (int n; (n = i.read(b)) > 0; ) o.write(b, 0, n);
            // Decoded once over all bytes, so a multi-byte UTF-8 character split across two chunks
            // stays intact.
            return o.toString("UTF-8");
        }
    }
}
