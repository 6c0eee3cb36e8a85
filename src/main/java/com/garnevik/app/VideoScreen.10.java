package com.garnevik.app;
import android.content.ClipboardManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoScreen implements Screen {

    private static String ago(long ts) {
        if (ts <= 0) return "";
        long d = System.currentTimeMillis() - ts;
        // A timestamp in the future gives a negative difference and also shows as "刚刚".
        if (d < 60_000) return "刚刚";
        if (d < 3_600_000) return (d / 60_000) + " 分钟前";
        if (d < 86_400_000) return (d / 3_600_000) + " 小时前";
        return (d / 86_400_000) + " 天前";
    }

    private final MainActivity host;

    private EditText input;
    private boolean parsing;
    private List<Item> items = new ArrayList<>();

    private LinearLayout playerCard;
    private Item playerItem;
    private boolean playerFullscreen;

    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    private String lastClip;

    private void watchClipboard(boolean on) {
        ClipboardManager cm = null;
        try { cm = (ClipboardManager) host.getSystemService(android.content.Context.CLIPBOARD_SERVICE); }
        catch (Throwable ignored) {}
        if (cm == null) return;
        if (on) {
            // Guards against registering a second listener when onShow runs twice.
            if (clipListener != null) return;
            // Remember the current clip so only later changes trigger a parse.
            lastClip = host.clipboardText();
            clipListener = () -> {
                if (!host.autoParse() || parsing) return;
                String clip = host.clipboardText();
                if (clip == null || clip.equals(lastClip)) return;
                // Recorded before the link check, so a clip without a link is not examined again
                // on later change events.
                lastClip = clip;
                String link = normalizeInput(clip);
                if (link == null) return;
                if (input != null) {
                    input.setText(link);
                    input.setSelection(input.getText().length());
                    host.toast("已自动粘贴，开始解析…");
                    startParse();
                }
            };
            cm.addPrimaryClipChangedListener(clipListener);
        } else {
            if (clipListener != null) {
                cm.removePrimaryClipChangedListener(clipListener);
                clipListener = null;
            }
        }
    }

    @Override public void onShow() {
        if (playerCard != null && playerCard.getVisibility() == View.VISIBLE) themeSeek();
        renderJobs();
        watchClipboard(true);
    }
    @Override public void onHide() {
        pausePlayer();
        hideKeyboard();
        watchClipboard(false);

        host.setNight(host.nightOn());
    }
    @Override public void refresh() { renderJobs(); }

    @Override public boolean onBack() {
        // Order matters: each Back press leaves fullscreen first, then the gallery, then the
        // player, and only then cancels a running parse.
        if (playerFullscreen) { setFullscreen(false); return true; }
        if (playerItem != null && playerItem.isGallery() && playerCard != null
                && playerCard.getVisibility() == View.VISIBLE) { closeGallery(); return true; }
        if (playerCard != null && playerCard.getVisibility() == View.VISIBLE) { closePlayer(); return true; }
        if (parsing) { cancelParse(); host.toast("已取消解析"); return true; }
        return false;
    }

    private boolean baseEmpty() {
        if (host.baseUrl == null || host.baseUrl.isEmpty()) { host.toast("请先在设置里填好接口地址"); return true; }
        return false;
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm =
                    (InputMethodManager) host.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null && input != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }

    static final class Item {
        String source, title, cover, directUrl, ext, resolvedBy, identifier, err;
        boolean valid = true, hasAudio = true;
        boolean directBad;

        Map<String, String> directHeaders;

        List<String> imageList, imageLiveList;
        /**
         * True only when i indexes a live entry that is non-null and non-empty, so a gallery may
         * mix still images with live ones.
         */
        boolean hasLive(int i) { return imageLiveList != null && i >= 0 && i < imageLiveList.size()
                && imageLiveList.get(i) != null && !imageLiveList.get(i).isEmpty(); }
        /**
         * Not a gallery without images; with images, an empty direct URL or one equal to an image
         * URL counts as a gallery.
         */
        boolean isGallery() {
            if (imageList == null || imageList.isEmpty()) return false;
            if (directUrl == null || directUrl.isEmpty()) return true;
            for (int i = 0; i < imageList.size(); i++) if (directUrl.equals(imageList.get(i))) return true;
            if (imageLiveList != null) {
                for (String u : imageLiveList)
                    if (u != null && directUrl.equals(u)) return true;
                return true;
            }
            return false;
        }
    }

    static final class BatchEntry {
        /**
         * state starts at QUEUED.
         */
        static final int QUEUED = 0, RUNNING = 1, OK = 2, FAILED = 3;
        String url, title, parseId, source, err;
        List<Item> items;
        int state = QUEUED;
        int busyRetry;
    }

    static final class Rec {
        long at;
        String parseId, src, title;
        boolean gallery;
        int index = -1;
        Item item;
    }

    static final class Job {
        String id, title, parseId, url, filename, status = "", error, proxyUrl;
        long total, downloaded, lastT, lastB;
        int index = -1, galleryNo;
        boolean gallery, galleryLive, hasTotal, hasPercent, hasSpeed;
        double percent, speed;

        Map<String, String> directHeaders;
    }

    private static final class Halo extends Drawable {
        private final Drawable src;
        private final int off;
        Halo(Drawable src, int off) { this.src = src; this.off = off; }

        @Override public void draw(Canvas c) {
            src.setBounds(getBounds());
            src.setColorFilter(new PorterDuffColorFilter(0xCC000000, PorterDuff.Mode.SRC_IN));
            // off must be greater than zero, because each loop steps by 2*off; the four diagonal
            // shadow copies are drawn at 80% black before the white icon.
            for (int dx = -off; dx <= off; dx += 2 * off)
                for (int dy = -off; dy <= off; dy += 2 * off) {
                    if (dx == 0 && dy == 0) continue;
                    c.save(); c.translate(dx, dy); src.draw(c); c.restore();
                }
            src.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
            src.draw(c);
        }
        @Override public void setAlpha(int a) { src.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { src.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return src.getIntrinsicWidth(); }
        @Override public int getIntrinsicHeight() { return src.getIntrinsicHeight(); }
    }

    private static boolean directUsable(Item i) {
        return i != null && !i.directBad
            && i.directHeaders != null && i.directUrl != null && i.directUrl.startsWith("http");
    }
    private static Map<String, String> directHeaders(JSONObject row) {
        // Returns null when the field is absent or JSON null, but an empty map when the object has
        // neither header; directUsable accepts that empty map.
        if (row == null || !row.has("direct_headers") || row.isNull("direct_headers")) return null;
        JSONObject h = row.optJSONObject("direct_headers");
        if (h == null) return null;
        Map<String, String> m = new HashMap<>();
        // Only User-Agent and Referer are copied; any other header in the row is ignored.
        String ua = opt(h, "User-Agent"), ref = opt(h, "Referer");
        if (ua != null) m.put("User-Agent", ua);
        if (ref != null) m.put("Referer", ref);
        return m;
    }

    private static List<Item> itemsOf(JSONObject root) {
        List<Item> out = new ArrayList<>();
        if (root == null) return out;
        JSONArray arr = root.optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            Item item = new Item();
            item.source = opt(it, "source");
            item.title = opt(it, "title");
            item.cover = opt(it, "cover_url");
            item.ext = opt(it, "ext");
            item.identifier = opt(it, "identifier");
            item.err = opt(it, "err_msg");
            item.resolvedBy = opt(it, "resolved_by");
            item.valid = it.optBoolean("with_valid_download_url", false);
            item.hasAudio = it.optBoolean("has_audio", true);
            item.directUrl = opt(it, "download_url");
            item.directHeaders = directHeaders(it);
            JSONArray il = it.optJSONArray("image_list");
            if (il != null && il.length() > 0) {
                List<String> imgs = new ArrayList<>();
                String prevKey = null;
                for (int m = 0; m < il.length(); m++) {
                    String u = opt(il, m);
                    if (u == null || u.isEmpty()) continue;
                    if (prevKey == null) { imgs.add(u); prevKey = u; }
                    else if (u.equals(prevKey) || (u.length() > prevKey.length() && u.startsWith(prevKey))) continue;
                    else imgs.add(u);
                }
                if (!imgs.isEmpty()) item.imageList = imgs;
            }
            JSONArray lv = it.optJSONArray("image_live_list");
            // The live list is kept only when its length matches the deduplicated image list, so
            // index i in both lists refers to the same picture.
            if (lv != null && item.imageList != null && lv.length() == item.imageList.size()) {
                List<String> lst = new ArrayList<>(lv.length());
                boolean any = false;
                for (int m = 0; m < lv.length(); m++) {
                    String u = opt(lv, m);
                    // Null entries are kept as placeholders so the positions stay aligned with
                    // imageList.
                    lst.add(u);
                    if (u != null && !u.isEmpty()) any = true;
                }
                // A list holding only empty entries is discarded, which leaves hasLive false for
                // every index.
                if (any) item.imageLiveList = lst;
            }
            out.add(item);
        }
        return out;
    }

    private static String opt(JSONObject o, String k) {
        if (o == null || o.isNull(k)) return null;
        // Empty strings and the literal text "null" are both turned into null, so callers test
        // only for null.
        String s = o.optString(k, "");
        return (s == null || s.isEmpty() || "null".equals(s)) ? null : s;
    }
    private static String opt(JSONArray a, int idx) {
        if (a == null || a.isNull(idx)) return null;
        String s = a.optString(idx, "");
        return (s == null || s.isEmpty() || "null".equals(s)) ? null : s;
    }

    private static List<String> extractLinks(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        // Keeps the first occurrence of each link in text order and skips later duplicates.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        int from = 0;
        while (true) {
            int a = text.indexOf("http://", from), b = text.indexOf("https://", from);
            int p = (a < 0) ? b : (b < 0 ? a : Math.min(a, b));
            if (p < 0) break;
            int e = p;
            while (e < text.length()) {
                char c = text.charAt(e);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '，' || c == '。'
                        || c == '"' || c == '<' || c == '>') break;
                e++;
            }
            String link = text.substring(p, e);
            while (link.length() > 0 && ".,;:!?、）)】]』」".indexOf(link.charAt(link.length() - 1)) >= 0)
                link = link.substring(0, link.length() - 1);
            if (!link.isEmpty() && seen.add(link)) out.add(link);
            // Always moves forward by at least one character, so the loop ends even on an empty
            // match.
            from = Math.max(e, p + 1);
        }
        return out;
    }

    /**
     * Returns only the first link in the text, or null when the text contains none.
     */
    private static String normalizeInput(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.isEmpty()) return null;
        int a = t.indexOf("http://"), b = t.indexOf("https://");
        int p = (a < 0) ? b : (b < 0 ? a : Math.min(a, b));
        if (p < 0) return null;
        int e = p;
        while (e < t.length()) {
            char c = t.charAt(e);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '，' || c == '。'
                    || c == '"' || c == '<' || c == '>') break;
            e++;
        }
        String link = t.substring(p, e);
        while (link.length() > 0 && ".,;:!?、）)】]』」".indexOf(link.charAt(link.length() - 1)) >= 0)
            link = link.substring(0, link.length() - 1);
        return link.isEmpty() ? null : link;
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Throwable e) { return s == null ? "" : s; }
    }

    private static String statusName(String s) {
        if ("running".equals(s)) return "下载中";
        if ("queued".equals(s)) return "排队中";
        if ("done".equals(s)) return "已完成";
        if ("failed".equals(s)) return "失败";
        return s == null ? "" : s;
    }

    private static int colorOf(String s) {
        if ("done".equals(s)) return MainActivity.sem(0xFF0E9F6E);
        if ("running".equals(s)) return MainActivity.skin(0xFF1D4ED8);
        if ("failed".equals(s)) return MainActivity.sem(0xFFD92D3F);
        return MainActivity.skin(0xFF8494AD);
    }

    static String bytes(long b) {
        if (b <= 0) return "0 B";
        if (b < 1024) return b + " B";
        double k = b / 1024.0;
        // Locale.US keeps '.' as the decimal mark; 1,572,864 bytes gives "1.5 MB".
        if (k < 1024) return String.format(Locale.US, "%.0f KB", k);
        double m = k / 1024.0;
        if (m < 1024) return String.format(Locale.US, "%.1f MB", m);
        return String.format(Locale.US, "%.2f GB", m / 1024.0);
    }
    /**
     * A fractional rate is truncated, so 999.9 B/s shows as "999 B/s".
     */
    static String speed(double bps) { return bps <= 0 ? "" : bytes((long) bps) + "/s"; }
}
