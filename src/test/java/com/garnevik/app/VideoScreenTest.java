/*
 * Exercises the video-parse tab against AppApi, a local server over a folder of files that logs
 * each request as a line in api.hits. Before each test the folder gets two videos and a trip set
 * of three files. start then launches through ShellTest.launch and waits for the 解析 button. The
 * helpers search the latest showing dialog and the activity window, fill every shown EditText,
 * click 解析, and wait on request counts or on visible text. Gallery saves are caught by registering
 * an output stream for the MediaStore row Robolectric will assign. Records are read from and
 * written to the records_v1 preference.
 */
package com.garnevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppApi;
import support.Jobs;

/** 视频解析 jobs, each from the launcher against the app-API stand-in (stubs.AppApi). */
@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {
    private File dir;
    private AppApi api;
    private MainActivity main;

    @Before
    public void launch() {
        dir = Jobs.folder("video");
        // File sizes differ so saved bytes can be compared per file. The trip set's three files
        // are expected to show as two pictures, one of them counted as animated.
        Jobs.file(dir, "clip.mp4", 300_000);
        Jobs.file(dir, "dance.mp4", 200_000);
        Jobs.file(dir, "trip/1.jpg", 3000);
        Jobs.file(dir, "trip/2.jpg", 4000);
        Jobs.file(dir, "trip/2.mp4", 5000);
        // AppApi serves this folder, and each test gets a fresh instance with an empty hits log.
        api = new AppApi(dir);
    }

    private void start() {
        main = ShellTest.launch().get();
        // The tab counts as ready once a shown view reads exactly 解析.
        Jobs.until("video tab", () -> shown("解析") != null);
    }

    private List<View> views() {
        List<View> out = new ArrayList<>();
        // The dialog is listed first while it shows, so a label present in both the dialog and the
        // main window resolves to the dialog's view.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) out.addAll(Jobs.all(d.getWindow().getDecorView()));
        out.addAll(Jobs.all(main.getWindow().getDecorView()));
        return out;
    }

    private TextView shown(String text) {
        for (View v : views()) {
            // Matches the whole text, and only on views currently shown, so labels on hidden
            // screens are ignored.
            if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        }
        return null;
    }

    private void tap(String text) {
        // Waits for the label to appear, clicks it, and idles so the click's posted work runs
        // before the next step.
        Jobs.until(text, () -> shown(text) != null);
        shown(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void parse(String text) {
        // Every shown field gets the text. 解析 is then clicked without idling, so the caller waits
        // for the outcome itself.
        for (View v : views()) if (v instanceof EditText && v.isShown()) ((EditText) v).setText(text);
        shown("解析").performClick();
    }

    /** Waits with the clock running: the player's own thread steps on timers of that clock. */
    private static void playing(String what, java.util.function.BooleanSupplier cond) {
        Jobs.until(what, Duration.ofMillis(10), cond);
    }

    private int count(String prefix) {
        // The server's threads add to hits, so it is read under its own lock. Prefixes match the
        // method, the path and any logged headers.
        synchronized (api.hits) {
            return (int) api.hits.stream().filter(h -> h.startsWith(prefix)).count();
        }
    }

    private boolean hit(String prefix) {
        return count(prefix) > 0;
    }

    /** Where the next MediaStore insert's bytes go (Robolectric numbers inserts from 1). */
    private ByteArrayOutputStream gallery(Uri table, int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The row URI is table/n, where n is the number the n-th insert into that table receives.
        // For example, gallery(Video, 1) catches the bytes of the first video saved in a test.
        shadowOf(main.getContentResolver()).registerOutputStream(Uri.parse(table + "/" + n), out);
        return out;
    }

    private byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test
    public void oneLinkPlaysInline() {
        start();
        // The link sits inside share text, so the app has to pick the URL out before parsing.
        parse("看看这个 https://v.example/s/clip 复制打开");
        Jobs.until("player card", () -> shown("clip") != null && shown("开始下载") != null);
        // The player's first request is for the media file itself, with the logged Referer and
        // User-Agent headers.
        Jobs.until("player fetches the direct link with its headers",
                () -> hit("GET /api/video/media/clip.mp4 Referer=http://api.example/ User-Agent=stand-in-cdn"));
        // the stand-in's bytes are no video: the player falls back to the API's play stream
        playing("proxy", () -> hit("GET /api/video/play Referer=http://api.example/"));
    }

    @Test
    public void longPressOpensPlayerPage() {
        start();
        parse("https://v.example/s/clip");
        // Waits for the fallback stream, the download button and the give-up message before the
        // long press.
        playing("inline player gave up", () -> hit("GET /api/video/play") && shown("开始下载") != null
                && views().stream().anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("这段视频放不出来")));
        // Cleared so the wait below counts only requests made by the player page.
        api.hits.clear();
        // The long press goes to the TextureView's parent, the view that hosts the player.
        for (View v : views()) if (v instanceof android.view.TextureView) ((View) v.getParent()).performLongClick();
        android.content.Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        // Robolectric records started activities without running them, so the page is built from
        // the Intent by hand.
        Robolectric.buildActivity(PlayerActivity.class, i).setup();
        Jobs.until("page streams with the referer", () -> hit("GET /api/video/play Referer=http://api.example/"));
    }

    @Test
    public void batchCardsPlayAndDownload() throws Exception {
        start();
        // Three links, one per line; gone is expected to fail, which gives 2 succeeded and 1
        // failed in the summary.
        parse("https://v.example/s/clip\nhttps://v.example/s/dance\nhttps://v.example/s/gone");
        Jobs.until("batch done", () -> shown("批量完成：成功 2 · 失败 1 · 共 3 条") != null);
        // Registered before any save, so the first video insert of the test lands in out.
        ByteArrayOutputStream out = gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        List<View> dl = new ArrayList<>();
        for (View v : views()) if (v instanceof TextView && "下载".contentEquals(((TextView) v).getText())) dl.add(v);
        // Index 1 is the second 下载 in view order, and the byte check below expects it to save
        // dance.mp4.
        dl.get(1).performClick();
        Jobs.until("saved", () -> ShadowToast.showedToast("已存入相册，打开相册找「灵析助手」"));
        assertArrayEquals(bytes("dance.mp4"), out.toByteArray());
        List<View> play = new ArrayList<>();
        for (View v : views()) if (v instanceof TextView && "放这条".contentEquals(((TextView) v).getText())) play.add(v);
        // The first 放这条 is expected to play clip, the first link.
        play.get(0).performClick();
        Jobs.until("plays the first", () -> hit("GET /api/video/media/clip.mp4"));

        // each record keeps its own link; a stale one parses that link alone again
        SharedPreferences prefs = main.getSharedPreferences("xylx_prefs", Context.MODE_PRIVATE);
        JSONArray recs = new JSONArray(prefs.getString("records_v1", "[]"));
        List<String> srcs = new ArrayList<>();
        // put("at", 1) rewrites each record's time in place, which makes it stale when reopened;
        // src is read in the same pass.
        for (int i = 0; i < recs.length(); i++) srcs.add(recs.getJSONObject(i).put("at", 1).getString("src"));
        assertEquals(Set.of("https://v.example/s/clip", "https://v.example/s/dance"), new HashSet<>(srcs));
        // Two records for three links: the failed link leaves no record.
        assertEquals(2, srcs.size());
        // commit writes at once, so the relaunch below loads the aged records.
        prefs.edit().putString("records_v1", recs.toString()).commit();
        start();
        api.hits.clear();
        records();
        tap("打开");
        String first = srcs.get(0).substring(srcs.get(0).lastIndexOf('/') + 1);
        Jobs.until("parsed again and playing", () -> hit("GET /api/video/media/" + first + ".mp4"));
        // Exactly one parse request: only the reopened record's link is parsed again, not the
        // whole batch.
        assertEquals(1, count("POST /api/video/parse"));
    }

    @Test
    public void downloadSavesToGalleryWithProgress() throws Exception {
        start();
        parse("https://v.example/s/clip");
        ByteArrayOutputStream out = gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        Jobs.until("player", () -> shown("开始下载") != null);
        TextView button = shown("开始下载");
        List<String> labels = new ArrayList<>();
        // Every label the button shows during the save is collected, to check the byte count at
        // first and a percentage later.
        button.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) { }
            public void onTextChanged(CharSequence t, int a, int b, int c) { labels.add(t.toString()); }
            public void afterTextChanged(android.text.Editable e) { }
        });
        button.performClick();
        Jobs.until("done", () -> shown("再存一次") != null);
        assertTrue(labels.toString(), labels.get(0).equals("下载中 0 B") && labels.stream().anyMatch(l -> l.matches("下载中 \\d+%")));
        assertArrayEquals(bytes("clip.mp4"), out.toByteArray());
        // The gallery entry is named after the source file.
        assertEquals("clip.mp4", shadowOf(main.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));

        // the save shows as a card; saved again, it is cancelled through the card's 取消
        Jobs.until("job card", () -> views().stream().anyMatch(v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().startsWith("已存入相册  DCIM/")));
        CountDownLatch hold = new CountDownLatch(1);
        // Row 2 receives the second video save. Its stream blocks every write until the latch
        // opens, which keeps that save running while 取消 is tapped.
        shadowOf(main.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/2"),
                new OutputStream() {
                    @Override public void write(int b) throws IOException {
                        try { hold.await(); } catch (InterruptedException e) { throw new IOException(e); }
                    }
                });
        View root = main.getWindow().getDecorView();
        Jobs.tap(Jobs.last(root, "再存一次"));
        Jobs.tap(Jobs.last(root, "取消"));
        // Releasing the latch lets the blocked write return, so the cancelled save can finish
        // unwinding.
        hold.countDown();
        Jobs.until("cancelled", () -> shown("没存下来：已取消") != null && shown("重试") != null);
    }

    @Test
    public void imageSetSavesSelectedStills() throws Exception {
        start();
        parse("https://v.example/s/trip");
        // Both pictures start selected, and the count notes that one of them is animated.
        Jobs.until("grid", () -> shown("共 2 张 · 已选 2 张（含动图 1 张）") != null);
        tap("全不选");
        // With nothing selected, the download button asks for a selection instead of showing a
        // count.
        assertTrue(shown("共 2 张 · 已选 0 张") != null && shown("先选图片") != null);
        ((View) shown("1").getParent()).performClick();
        // 全选 selects both again, whatever the single tile click before it did.
        tap("全选");
        assertTrue(shown("共 2 张 · 已选 2 张（含动图 1 张）") != null && shown("下载 2 张图") != null);
        ((View) shown("2").getParent()).performClick();
        // The click on tile 2 deselected it and left one picture, so the button reads 下载 1 张图 and
        // the first image insert should hold 1.jpg.
        ByteArrayOutputStream out = gallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        tap("下载 1 张图");
        Jobs.until("saved", () -> ShadowToast.showedToast("图集下载完成"));
        assertArrayEquals(bytes("trip/1.jpg"), out.toByteArray());

        // both again: while the first is held, the second waits as queued, not as saved
        CountDownLatch hold = new CountDownLatch(1);
        // Row 1 went to the earlier save, so row 2 is the first insert of this round, and blocking
        // it keeps the second picture queued.
        shadowOf(main.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"),
                new OutputStream() {
                    @Override public void write(int b) throws IOException {
                        try { hold.await(); } catch (InterruptedException e) { throw new IOException(e); }
                    }
                });
        tap("全选");
        tap("下载 2 张图");
        Jobs.until("queued card", () -> shown("图片 第 2 张 · 排队中") != null);
        // Released at the end so the blocked writer can finish.
        hold.countDown();
    }

    /** A record whose item has no title saves under the default name with the item's own type. */
    @Test
    public void untitledSaveKeepsItsType() throws Exception {
        start();
        parse("https://v.example/s/dance");
        Jobs.until("parsed", () -> shown("开始下载") != null);
        // The record has ext webm and no title. It replaces the parsed records, and the relaunch
        // below loads it.
        main.getSharedPreferences("xylx_prefs", Context.MODE_PRIVATE).edit().putString("records_v1",
                "[{\"parse_id\":\"p1\",\"index\":0,\"at\":1,\"item\":{\"ext\":\"webm\",\"valid\":true}}]").commit();
        start();
        ByteArrayOutputStream out = gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        records();
        tap("下载");
        Jobs.until("saved", () -> ShadowToast.showedToast("已存入相册，打开相册找「灵析助手」"));
        assertArrayEquals(bytes("dance.mp4"), out.toByteArray());
        // The name ends in .webm, taken from the record's item, even though the bytes served are
        // those of dance.mp4.
        assertEquals("灵析助手-L1.webm", shadowOf(main.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
    }

    private void stage() {
        // Clicks the view that hosts the player, the TextureView's parent; the test then taps × on
        // it.
        for (View v : views()) if (v instanceof android.view.TextureView) ((View) v.getParent()).performClick();
    }

    private void records() {
        // The records entry is found by its content description rather than by its text.
        for (View v : views()) if ("解析记录".contentEquals(String.valueOf(v.getContentDescription()))) v.performClick();
        // The dialog counts as open once its 关闭 button shows.
        Jobs.until("dialog", () -> shown("关闭") != null);
    }

    @Test
    public void historyFilterOpenDownloadDeleteClear() throws Exception {
        start();
        parse("https://v.example/s/clip");
        Jobs.until("played", () -> shown("开始下载") != null);
        records();
        // Before any download, the 已下载 filter shows no records.
        tap("已下载");
        Jobs.until("filtered out", () -> shown("这个筛选下没有记录。") != null);
        tap("全部");
        ByteArrayOutputStream out = gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        tap("下载");
        Jobs.until("saved", () -> ShadowToast.showedToast("已存入相册，打开相册找「灵析助手」"));
        assertArrayEquals(bytes("clip.mp4"), out.toByteArray());
        stage();
        tap("×");
        records();
        // After the download, the record passes the 已下载 filter, and 打开 on it plays the video
        // again.
        tap("已下载");
        api.hits.clear();
        tap("打开");
        // Any video endpoint counts here, whether the media file or the play stream.
        Jobs.until("plays again", () -> hit("GET /api/video/"));
        records();
        tap("清空");
        Jobs.until("cleared", () -> shown("还没有解析记录。回视频页粘一条链接，解析完就会留在这里。") != null);
        tap("关闭");
        // A fresh parse after clearing leaves exactly one record for 删除 to remove.
        parse("https://v.example/s/dance");
        Jobs.until("played", () -> hit("GET /api/video/media/dance.mp4"));
        records();
        tap("全部");
        tap("删除");
        Jobs.until("deleted", () -> ShadowToast.showedToast("已删除这条记录")
                && shown("还没有解析记录。回视频页粘一条链接，解析完就会留在这里。") != null);
    }

    @Test
    public void staleRecordParsesAgain() {
        // A single record with at 1, written before launch, so opening it hits the stale path and
        // parses src again.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("xylx_prefs", Context.MODE_PRIVATE)
                .edit().putString("records_v1", "[{\"parse_id\":\"p0\",\"index\":0,\"title\":\"clip\","
                        + "\"src\":\"https://v.example/s/clip\",\"at\":1,\"item\":{\"title\":\"clip\",\"valid\":true}}]").commit();
        start();
        records();
        tap("打开");
        Jobs.until("parsed again and playing", () -> ShadowToast.showedToast("记录过期了，正在重新解析…")
                && hit("POST /api/video/parse") && hit("GET /api/video/media/clip.mp4"));
    }

    @Test
    public void autoParseFromClipboard() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("xylx_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_parse", true).commit();
        start();
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("l", "分享 https://v.example/s/dance"));
        Jobs.until("parsed and playing", () -> shown("dance") != null);
    }

    @Test
    public void unknownLinkShowsServerError() {
        start();
        parse("https://v.example/s/nothing");
        // The server's error text is expected on screen word for word.
        Jobs.until("server message", () -> shown("链接里的作品不存在或已删除（deep）") != null);
    }

    @Test
    public void busyAnswerBacksOff() throws Exception {
        start();
        api.busyFor(2);
        parse("https://v.example/s/clip https://v.example/s/dance");
        // Robolectric's clock moves 15 ms with every drawn frame, so the answers are left queued
        // until t0 and both back-offs are timed from there.
        for (int i = 0; i < 1500 && count("POST /api/video/parse") < 2; i++) Thread.sleep(20);
        // both answers handed to the main thread: the app's request threads have ended
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("api"))) Thread.sleep(20);
        // t0 is taken once both requests are answered and their threads have ended, so any
        // back-off the app times is measured from here.
        long t0 = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // Advances the clock to 1.9 s past t0, short of a 2 s back-off. The sleep gives a retry
        // that did start time to be logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t0 + 1900 - SystemClock.uptimeMillis()));
        Thread.sleep(300);
        // Still two requests, so neither link was retried before 2 s.
        assertEquals("no retry before 2 s", 2, count("POST /api/video/parse"));
        // Another 200 ms takes the clock to 2.1 s past t0, beyond the back-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Jobs.until("both after back-off", () -> shown("批量完成：成功 2 · 失败 0 · 共 2 条") != null);
        // retried on the same channel, not handed to the next one
        int fast = 0;
        // Counts the cards labelled fast; two means both retried results came from that channel.
        for (View v : views()) if (v instanceof TextView && "fast".contentEquals(((TextView) v).getText())) fast++;
        assertEquals(2, fast);
    }
}
