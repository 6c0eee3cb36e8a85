package com.garnevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.BaiduPan;
import stubs.Guangya;
import stubs.Lanzou;
import stubs.Pan123;
import stubs.UcproStub;
import stubs.XunleiStub;
import support.Jobs;

/** 网盘解析 from the launcher, one share family after another, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // MainActivity's glass redraws its content on every frame
public class PanJobsTest {
    private MainActivity app;
    private View pan;

    /** A shown TextView whose text holds text (or is text, when whole). */
    static View find(View v, String text, boolean whole) {
        return Jobs.all(v).stream().filter(f -> f instanceof TextView && f.getVisibility() == View.VISIBLE
                && (whole ? ((TextView) f).getText().toString().equals(text) : ((TextView) f).getText().toString().contains(text)))
                .findFirst().orElse(null);
    }

    private View waitFor(String text, boolean whole) {
        View[] t = new View[1];
        Jobs.until(text, Duration.ofMillis(200), () -> (t[0] = find(pan, text, whole)) != null);
        return t[0];
    }

    private void waitFor(String text) { waitFor(text, false); }

    private void click(String button) { waitFor(button, true).performClick(); }

    /** The launcher's splash, then MainActivity on the 网盘解析 tab. */
    private void launch() {
        app = ShellTest.launch().get();
        View root = app.findViewById(android.R.id.content);
        ((View) find(root, "网盘解析", true).getParent()).performClick();
        pan = find(root, "网盘分享链接", true);
        while (!(pan instanceof ScrollView)) pan = (View) pan.getParent();
    }

    private void paste(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        click("粘贴");
    }

    private static File share() {
        File d = Jobs.folder("share");
        Jobs.file(d, "a.mp4", 700_000);
        Jobs.file(d, "sub/b.txt", 3000);
        Jobs.file(d, "sub/deep/c.txt", 1000);
        return d;
    }

    /**
     * A share with code ({code} in text): a wrong one is refused with msg; the right one lists the share,
     * enters sub and deep and comes back; 登录网盘 signs in (the page leaves cookie on host), whose who
     * line then shows; 存到手机 saves a.mp4, 打开 views it, 播放 plays it; a long press of 登录网盘
     * ends the login (every family's).
     */
    private void flow(File share, String text, String code, String msg, String family,
                      String host, String cookie, String who) throws Exception {
        launch();
        paste(text.replace("{code}", "zzzz"));
        click("解析");
        waitFor(msg);
        paste(text.replace("{code}", code));
        click("解析");
        waitFor("已打开");
        waitFor("a.mp4");
        click("进入");
        waitFor("b.txt");
        click("进入"); // into deep; a crumb tapped while it lists is ignored
        View up = ((ViewGroup) find(pan, "›", true).getParent()).getChildAt(0); // the root crumb
        assertTrue("root crumb width", up.getWidth() > 0);
        up.performClick();
        waitFor("c.txt");
        ViewGroup crumbs = (ViewGroup) find(pan, "›", true).getParent();
        assertEquals("share › sub › deep", 5, crumbs.getChildCount());
        crumbs.getChildAt(0).performClick();
        waitFor("回到");
        waitFor("a.mp4");

        click("登录网盘");
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(family, login.getStringExtra("family"));
        Activity page = Robolectric.buildActivity(PanLoginActivity.class, login).setup().get();
        CookieManager.getInstance().setCookie(host, cookie);
        // a login the app can tell closes the page by itself; others by 完成
        if (!who.startsWith("已登录")) find(page.findViewById(android.R.id.content), "完成", true).performClick();
        Jobs.until("sign-in seen", Duration.ofSeconds(1), page::isFinishing);
        click("解析");
        waitFor(who);

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri uri = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, saved);
        click("存到手机");
        waitFor("已完成");
        // the download service was started for it, and stops itself once nothing runs
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DlService.class.getName(), svc.getComponent().getClassName());
        assertTrue(shadowOf(Robolectric.buildService(DlService.class, svc).create().startCommand(0, 1).get()).isStoppedBySelf());
        assertArrayEquals(Files.readAllBytes(new File(share, "a.mp4").toPath()), saved.toByteArray());
        click("打开");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("video/mp4", view.getType());

        click("播放");
        Jobs.until("player", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // the player's URL, with the headers it is handed, serves the file
        HttpURLConnection c = (HttpURLConnection) new URL(play.getStringExtra("url")).openConnection();
        c.setRequestProperty("Referer", play.getStringExtra("referer"));
        c.setRequestProperty("Cookie", play.getStringExtra("cookies"));
        c.setRequestProperty("User-Agent", play.getStringExtra("ua"));
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(new File(share, "a.mp4").toPath()), in.readAllBytes());
        }

        CookieManager.getInstance().setCookie("https://pan.xunlei.com", "xlly_s=x1"); // another family's login
        waitFor("登录网盘", true).performLongClick();
        assertFalse(CookieManager.getInstance().getCookie("https://pan.xunlei.com").contains("x1"));
        click("解析");
        waitFor("访客身份");
    }

    @Test
    public void baiduShare() throws Exception {
        File d = share();
        BaiduPan bd = new BaiduPan();
        bd.share("AbCd12", "q1w2", d);
        bd.user("BDUSS-1", "张三", Jobs.folder("own"));
        flow(d, "链接: https://pan.baidu.com/s/1AbCd12?pwd={code} 复制这段内容打开百度网盘", "q1w2", "提取码不对",
                "baidu", "https://passport.baidu.com", "BDUSS=BDUSS-1", "已登录：张三");
        // a guest cannot take a file: it goes through the own drive
        click("存到手机");
        waitFor("要先登录");
    }

    /** UC shares take the same path (UcproClient). */
    @Test
    public void quarkShare() throws Exception {
        File d = share();
        UcproStub q = UcproStub.quark();
        q.share("3fa9c1d2e4", "a1b2", d);
        q.account("pus-1", "李四", Jobs.folder("own"));
        flow(d, "「夸克网盘」https://pan.quark.cn/s/3fa9c1d2e4 提取码：{code}", "a1b2", "提取码错误",
                "quark", "https://pan.quark.cn", "__pus=pus-1", "已登录：李四");
    }

    /** Xunlei's sign-in is kept as the credential, and its files come through the own drive. */
    @Test
    public void xunleiShare() throws Exception {
        File d = share();
        XunleiStub x = new XunleiStub();
        x.share("VNx9a", "x7y8", d);
        x.account("xl-1", "王五", Jobs.folder("own"));
        flow(d, "https://pan.xunlei.com/s/VNx9a?pwd={code}", "x7y8", "提取码错误",
                "xunlei", "https://pan.xunlei.com", "xlly_s=xl-1", "已登录：王五");
    }

    @Test
    public void lanzouFolderShare() throws Exception {
        File d = share();
        new Lanzou().share("b0pq7x", "ab12", d);
        flow(d, "https://www.lanzoux.com/b0pq7x 密码:{code}", "ab12", "密码不正确",
                "lanzou", "https://www.lanzoux.com", "phpdisk_info=u1", "已带上登录状态");
    }

    @Test
    public void pan123Share() throws Exception {
        File d = share();
        new Pan123().share("Ab3x-Yz9", "k2m3", d);
        flow(d, "https://www.123pan.com/s/Ab3x-Yz9 提取码:{code}", "k2m3", "提取码错误",
                "123", "https://www.123pan.com", "authorToken=t1", "已带上登录状态");
    }

    @Test
    public void guangyaShare() throws Exception {
        File d = share();
        new Guangya().share("gY5k", "h7j8", d);
        flow(d, "光鸭云盘分享 https://www.guangyapan.com/s/gY5k 提取码：{code}", "h7j8", "提取码错误",
                "guangya", "https://www.guangyapan.com", "gy_token=t1", "已带上登录状态");
    }

    @Test
    public void unknownLinkIsNamed() {
        launch();
        paste("看这个 https://www.alipan.com/s/xyz");
        click("解析");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("阿里云盘的分享还解析不了"));
    }

    /** A new job keeps the 30 newest finished ones; the bar's percent counts only when every length is known. */
    @Test
    public void jobListAndNotificationTotals() {
        Context ctx = RuntimeEnvironment.getApplication();
        synchronized (Dl.ALL) {
            Dl.ALL.clear();
            for (int i = 0; i <= 30; i++) {
                Dl.Job j = new Dl.Job("u", "f" + i, "f" + i, null, null, null, false, null);
                j.state = Dl.DONE;
                Dl.ALL.add(j); // f0 is the newest
            }
        }
        Dl.start(ctx, "http://127.0.0.1:1/x", "new", "new", null, null, null, false, null).cancel();
        synchronized (Dl.ALL) {
            assertEquals(31, Dl.ALL.size());
            assertEquals("f0", Dl.ALL.get(1).name);
            assertEquals("f29", Dl.ALL.get(30).name);
            Dl.ALL.clear();
            Dl.Job known = new Dl.Job("u", "k", "k", null, null, null, false, null), open = new Dl.Job("u", "o", "o", null, null, null, false, null);
            known.total = 1000; known.got.set(500); open.got.set(2000);
            Dl.ALL.add(known); Dl.ALL.add(open);
        }
        try {
            Robolectric.buildService(DlService.class).create().startCommand(0, 1);
            Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
            assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
            assertEquals("2 KB", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        } finally {
            synchronized (Dl.ALL) { Dl.ALL.clear(); }
        }
    }
}
