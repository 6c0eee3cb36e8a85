/*
 * Submits a shared link to each parse endpoint in BASES in turn on a background thread, turns the
 * first usable JSON reply into a single-item result, and reports success or failure back on the
 * main thread. start checks the input and spawns the worker; execute loops over the bases, calling
 * open to POST the link, read to collect the body, unwrap to strip the reply envelope and
 * toMainData to build the item. Any exception moves on to the next base, and only the last error
 * message is kept. ok and fail post to the main looper and reflectively call a one-argument method
 * named "ok" or "fail" on the callback.
 */
package com.mitato.patch;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XAltParse {
    private static final String[] BASES = new String[]{"https://parse-a.example", "https://parse-b.example"};
    private static final String PATH = "/parse/public";
    private static final String UA = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private XAltParse() {
    }

    /**
     * A null or blank link fails at once without starting a thread, but the failure is still
     * posted through the main looper, so the callback always runs asynchronously on the main
     * thread.
     */
    public static void start(final String original, final Object callback) {
        String input = original == null ? "" : original.trim();
        if (input.length() == 0) {
            fail(callback, "链接为空");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(input, callback);
            }
        }, "tp-alt-parse").start();
    }

    private static void execute(String link, Object callback) {
        long startedAt = System.currentTimeMillis();
        String lastError = null;

        // Bases are tried in array order, and the first success returns, so a later base is
        // contacted only after every earlier one has failed.
        for (String base : BASES) {
            HttpURLConnection connection = null;
            try {
                connection = open(base + PATH, base, link);
                int code = connection.getResponseCode();
                // For a non-2xx status the error body is still read and closed before the status
                // check throws; getErrorStream can return null, which read turns into an empty
                // string.
                InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
                String text = read(stream);

                if (code < 200 || code >= 300) {
                    throw new IllegalStateException("HTTP " + code);
                }

                JSONObject payload = unwrap(new JSONObject(text));
                if (payload == null) {
                    throw new IllegalStateException("接口返回格式异常");
                }

                // The elapsed time is measured from before the first attempt, so it includes the
                // time spent on any bases that failed.
                JSONObject mainData = toMainData(payload, link, System.currentTimeMillis() - startedAt);
                JSONObject response = new JSONObject();
                response.put("code", 0);
                response.put("message", "ok");
                response.put("data", mainData);
                ok(callback, response);
                return;
            } catch (Throwable e) {
                lastError = message(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        fail(callback, lastError == null || lastError.length() == 0 ? "独立线路解析失败" : lastError);
    }

    /**
     * With a 6 s connect timeout and a 9 s read timeout, one unreachable base can delay the
     * fallback to the next by roughly 15 s. Origin and Referer are set to the base being called.
     */
    private static HttpURLConnection open(String url, String base, String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(9000);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json, text/plain, */*");
        connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        connection.setRequestProperty("User-Agent", UA);
        connection.setRequestProperty("X-Watermark-Duck-Version-Code", "999");
        connection.setRequestProperty("Origin", base);
        connection.setRequestProperty("Referer", base + "/");

        // JSONObject.quote escapes quotes and backslashes in the link, so they cannot break the
        // body. The bytes are built once so that the fixed streaming length matches exactly what
        // is written.
        byte[] body = ("{\"url\":" + JSONObject.quote(link) + "}").getBytes(UTF8);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream output = connection.getOutputStream();
        try {
            output.write(body);
        } finally {
            output.close();
        }
        return connection;
    }

    /**
     * An explicit "ok": false, or a "code" other than 0, 1 or 200, throws with the reply's own
     * message. For example, {"code":500} with no message throws the generic fallback. A missing
     * "ok" or "code" passes.
     */
    private static JSONObject unwrap(JSONObject root) {
        if (root == null) {
            return null;
        }
        if (root.has("ok") && !root.optBoolean("ok", true)) {
            throw new IllegalStateException(root.optString("error", root.optString("message", "接口返回失败")));
        }

        int code = root.optInt("code", 0);
        if (code != 0 && code != 1 && code != 200) {
            String message = root.optString("message", root.optString("msg", "接口返回失败"));
            throw new IllegalStateException(message.length() == 0 ? "接口返回失败" : message);
        }

        // The payload is taken from "data" first, then "result", and otherwise the whole root. For
        // example, {"code":200,"data":{...}} yields the inner data object.
        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            return data;
        }
        JSONObject result = root.optJSONObject("result");
        return result != null ? result : root;
    }

    /**
     * A plain "url" is accepted as the video only when it contains a video-like marker. For
     * example, ".../a.mp4?x" is taken, while ".../page.html" is ignored.
     */
    private static JSONObject toMainData(JSONObject payload, String fallbackLink, long elapsedMs) throws Exception {
        String videoUrl = first(payload, "videoUrl", "mediaUrl", "playUrl");
        if (videoUrl == null || videoUrl.length() == 0) {
            String url = first(payload, "url");
            if (url != null && (url.indexOf(".mp4") >= 0 || url.indexOf("douyinvod") >= 0 || url.indexOf("/video/") >= 0)) {
                videoUrl = url;
            }
        }
        // Throwing here makes execute try the next base, so an m3u8 result is never returned from
        // this class.
        if (videoUrl != null && videoUrl.indexOf(".m3u8") >= 0) {
            throw new IllegalStateException("该线路返回 m3u8，交给主线路处理");
        }

        JSONArray images = imagesOf(payload);
        // A reply succeeds only if it has a video URL, at least one image, or both.
        if ((videoUrl == null || videoUrl.length() == 0) && images.length() == 0) {
            throw new IllegalStateException("接口没有返回视频地址");
        }

        String title = first(payload, "title", "desc", "description");
        String cover = first(payload, "cover", "coverUrl", "thumbnail", "pic");
        String source = first(payload, "platform", "source", "authorName", "author");
        String sourceUrl = first(payload, "sourceUrl", "shareUrl", "originalUrl");
        if (title == null || title.length() == 0) {
            title = "视频作品";
        }
        if (source == null || source.length() == 0) {
            source = "视频";
        }
        String identifier = sourceUrl == null || sourceUrl.length() == 0 ? fallbackLink : sourceUrl;

        JSONObject mainData = new JSONObject();
        mainData.put("parse_id", "alt");
        mainData.put("elapsed_ms", elapsedMs);
        mainData.put("code", 0);
        JSONArray items = new JSONArray();

        JSONObject item = new JSONObject();
        item.put("source", source);
        item.put("title", title);
        item.put("cover_url", cover == null ? "" : cover);
        item.put("ext", "mp4");
        item.put("identifier", identifier);
        item.put("resolved_by", "\u72ec\u7acb\u7ebf\u8def");
        item.put("with_valid_download_url", true);
        // has_audio is true exactly when a video URL was found, so image-only results report false
        // and carry an empty download_url.
        item.put("has_audio", videoUrl != null && videoUrl.length() > 0);
        JSONObject headers = new JSONObject();
        headers.put("User-Agent", UA);
        String referer = refererOf(payload, source);
        if (referer != null && referer.length() > 0) {
            headers.put("Referer", referer);
        }
        item.put("direct_headers", headers);

        if (videoUrl != null && videoUrl.length() > 0) {
            item.put("download_url", videoUrl);
        } else {
            item.put("download_url", "");
        }
        if (images.length() > 0) {
            item.put("image_list", images);
        }
        items.put(item);
        mainData.put("items", items);
        return mainData;
    }

    /**
     * The Referer comes from the top-level requestHeaders first, then from the first
     * mediaCandidates entry with a non-empty Referer, and finally from a fixed value when the
     * source name matches a known platform. Otherwise it may return null or an empty string, and
     * the caller checks for both.
     */
    private static String refererOf(JSONObject payload, String source) {
        JSONObject headers = payload.optJSONObject("requestHeaders");
        String referer = headers == null ? null : headers.optString("Referer", "");
        if (referer == null || referer.length() == 0) {
            JSONArray candidates = payload.optJSONArray("mediaCandidates");
            if (candidates != null) {
                for (int i = 0; i < candidates.length(); i++) {
                    JSONObject candidate = candidates.optJSONObject(i);
                    if (candidate == null) continue;
                    JSONObject ch = candidate.optJSONObject("requestHeaders");
                    if (ch != null) {
                        referer = ch.optString("Referer", "");
                        if (referer != null && referer.length() > 0) break;
                    }
                }
            }
        }
        if (referer == null || referer.length() == 0) {
            // Lower-casing makes the Latin-name checks case-insensitive; the escaped names are
            // matched as they stand.
            String lower = source == null ? "" : source.toLowerCase();
            if (lower.indexOf("\u6296\u97f3") >= 0 || lower.indexOf("douyin") >= 0) {
                return "https://www.douyin.com/";
            }
            if (lower.indexOf("\u5feb\u624b") >= 0 || lower.indexOf("kuaishou") >= 0) {
                return "https://www.kuaishou.com/";
            }
            if (lower.indexOf("b\u7ad9") >= 0 || lower.indexOf("bilibili") >= 0) {
                return "https://www.bilibili.com/";
            }
            if (lower.indexOf("\u5c0f\u7ea2\u4e66") >= 0 || lower.indexOf("xiaohongshu") >= 0) {
                return "https://www.xiaohongshu.com/";
            }
        }
        return referer;
    }

    /**
     * "imageList" is used only when "images" is missing or is not an array. Entries may be strings
     * or objects, and blank ones are dropped. For example, ["a", {"src":"b"}, 5] becomes
     * ["a","b"].
     */
    private static JSONArray imagesOf(JSONObject payload) {
        JSONArray output = new JSONArray();
        JSONArray input = payload.optJSONArray("images");
        if (input == null) {
            input = payload.optJSONArray("imageList");
        }
        if (input == null) {
            return output;
        }

        for (int i = 0; i < input.length(); i++) {
            Object value = input.opt(i);
            String url = null;
            if (value instanceof String) {
                url = (String) value;
            } else if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                url = first(object, "url", "src", "imageUrl", "downloadUrl", "previewUrl");
            }
            if (url != null && url.length() > 0) {
                output.put(url);
            }
        }
        return output;
    }

    /**
     * Returns the value of the first key that has a non-empty value. Since optString converts
     * non-string values, {"title":12} yields "12"; a JSON null counts as empty.
     */
    private static String first(JSONObject object, String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            String value = object.isNull(key) ? "" : object.optString(key, "");
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return null;
    }

    /**
     * Buffers the whole body in memory and decodes it as UTF-8; the input stream is closed even if
     * reading fails.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int size;
        try {
            while ((size = stream.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
        } finally {
            stream.close();
        }
        return output.toString("UTF-8");
    }

    /**
     * Every message gets the same prefix, so the final error shows it came from this route. A
     * message-less exception falls back to its class name.
     */
    private static String message(Throwable e) {
        String message = e == null ? null : e.getMessage();
        if (message == null || message.length() == 0) {
            message = e == null ? "独立线路解析失败" : e.getClass().getSimpleName();
        }
        return "独立线路：" + message;
    }

    private static void ok(final Object callback, final JSONObject value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invoke(callback, "ok", value);
            }
        });
    }

    private static void fail(final Object callback, final String value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invoke(callback, "fail", value);
            }
        });
    }

    /**
     * First looks for a public method(Object), then for one taking the argument's exact runtime
     * class (JSONObject or String). All failures are swallowed, so a callback with neither method
     * is never notified.
     */
    private static void invoke(Object target, String methodName, Object argument) {
        if (target == null) {
            return;
        }
        try {
            Method method = target.getClass().getMethod(methodName, Object.class);
            method.setAccessible(true);
            method.invoke(target, argument);
            return;
        } catch (Throwable ignored) {
        }
        try {
            Method method = target.getClass().getMethod(methodName, argument.getClass());
            method.setAccessible(true);
            method.invoke(target, argument);
        } catch (Throwable ignored) {
        }
    }
}
