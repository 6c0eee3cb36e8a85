/*
 * Drives MainActivity's direct-link channel and its share links through Robolectric against local
 * servers from the stubs package. Each test creates source files, triggers a parse or a direct
 * download, and waits with Jobs.until for the matching XDl task to reach Dl.DONE. It then compares
 * the bytes published to each job's Uri with the source file. The helpers find views by text or
 * hint, follow the activity MainActivity starts, and plant Baidu login cookies in CookieManager.
 */
package com.garnevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.mitato.downloader.R;
import com.mitato.downloader.ui.MainActivity;

import stubs.BaiduPan;
import stubs.DirectHost;
import stubs.Guangya;
import stubs.Lanzou;
import support.Jobs;

/** 直连通道 and the share links XWebPan takes over, from the downloader's MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DirectJobsTest {
    /** The first view under v whose text or hint holds part. */
    static View shows(View v, String part) {
        // Text and hint are joined with "|", so an empty field with a hint reads as "|hint". A
        // part starting with "|" therefore matches an empty field by its hint. A null hint appears
        // as "null".
        return Jobs.all(v).stream().filter(t -> t instanceof TextView
                && (((TextView) t).getText() + "|" + ((TextView) t).getHint()).contains(part)).findFirst().orElse(null);
    }

    static Activity started(Activity from, Class<?> cls) {
        // Idling first lets posted click work run, so the activity has been started before the
        // intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        // MainActivity asks for the notification permission first
        do i = shadowOf(from).getNextStartedActivity(); while (i.getComponent() == null);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The activity is built from the intent that was actually started, so it sees the same
        // extras.
        return (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), i).setup().get();
    }

    static XDl.Task task(String name) {
        // Download threads add to XDl.ALL, so the list is read under its lock. A missing task
        // returns null, which the polling callers tolerate.
        synchronized (XDl.ALL) {
            for (XDl.Task t : XDl.ALL) if (t.job.name.equals(name)) return t;
        }
        return null;
    }

    /** 鸽子通道: the link field, 解析. */
    static MainActivity parse(String text) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) m.findViewById(R.id.etLink)).setText(text);
        m.findViewById(R.id.btnParse).performClick();
        return m;
    }

    static void finished(Map<Uri, ByteArrayOutputStream> out, File... files) throws Exception {
        for (File f : files) {
            // Each job is found by its file name, and the test waits until that job is done before
            // comparing bytes.
            Jobs.until(f.getName() + " done", () -> task(f.getName()) != null && task(f.getName()).job.state == Dl.DONE);
            // The map from XDlTest.published holds each output Uri's written bytes, keyed by the
            // job's uri.
            assertArrayEquals(Files.readAllBytes(f.toPath()), out.get(task(f.getName()).job.uri).toByteArray());
        }
    }

    static void login(String bduss) {
        // The .baidu.com domain makes the cookies apply to pan.baidu.com and its sibling hosts.
        // STOKEN gets the value "s" followed by the same id.
        CookieManager.getInstance().setCookie("https://pan.baidu.com", "BDUSS=" + bduss + "; Domain=.baidu.com; Path=/");
        CookieManager.getInstance().setCookie("https://pan.baidu.com", "STOKEN=s" + bduss + "; Domain=.baidu.com; Path=/");
    }

    @Test
    public void directLinksDownloadOnTheChosenThreadsAndShowInTheList() throws Exception {
        File root = Jobs.folder("direct");
        File x = Jobs.file(root, "x.bin", 600_000), y = Jobs.file(root, "y.bin", 700_000);
        DirectHost.serve(root);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<Uri, ByteArrayOutputStream> out = XDlTest.published(m);
        View page = m.findViewById(android.R.id.content);
        Jobs.click(page, "直连通道");
        ((EditText) shows(page, "|粘贴直链")).setText("https://direct.example/x.bin\n见 https://direct.example/y.bin.");
        Jobs.click(page, "4 线程");
        Jobs.click(page, "开始下载");
        assertNotNull(shows(page, "已加入 2 个直链任务"));
        finished(out, x, y);
        // The chosen "4 线程" option becomes the task's segment count.
        assertEquals(4, task("x.bin").segs);
        assertEquals(XDlService.class.getName(),
                shadowOf(m.getApplication()).getNextStartedService().getComponent().getClassName());

        Jobs.click(page, "下载列表");
        View list = started(m, DlActivity.class).findViewById(android.R.id.content);
        assertNotNull(Jobs.view(list, "x.bin"));
        // y.bin is 700,000 bytes, and 700000 / 1024 = 683.59, which shows as "683.6 KB".
        assertNotNull(shows(list, "已完成 · 683.6 KB"));
    }

    @Test
    public void lanzouAndGuangyaSharesAreQueuedAndFinish() throws Exception {
        File dir = Jobs.folder("shares");
        File lz = Jobs.file(dir, "lz.zip", 200_000), gy = Jobs.file(dir, "gy/gy.mp4", 300_000);
        new Lanzou().share("iAbc123", "x1y2", lz);
        // The second share has no code (null), and it serves the folder that holds gy.mp4.
        new Guangya().share("g7k", null, gy.getParentFile());
        // Output capture is set up on the first parse's activity, and the second parse's job is
        // expected in the same map.
        Map<Uri, ByteArrayOutputStream> out = XDlTest.published(parse("https://www.lanzoux.com/iAbc123 密码:x1y2"));
        parse("https://www.guangyapan.com/s/g7k");
        finished(out, lz, gy);
    }

    @Test
    public void baiduShareWantsALoginThenItsFilesAreQueued() throws Exception {
        File dir = Jobs.folder("bd");
        File a = Jobs.file(dir, "share/a.mp4", 250_000);
        BaiduPan bd = new BaiduPan();
        bd.share("filez", null, a.getParentFile());
        File own = new File(dir, "own");
        own.mkdirs();
        bd.user("u1", "alice", own);
        MainActivity m = parse("https://pan.baidu.com/s/1filez");
        // Without a login cookie, parsing a Baidu share opens PanLoginActivity. After login()
        // plants the cookies, tapping parse again queues the files.
        started(m, PanLoginActivity.class);
        login("u1");
        m.findViewById(R.id.btnParse).performClick();
        finished(XDlTest.published(m), a);
    }

    @Test
    public void baiduFolderIsSavedToTheOwnDriveWhichListsIt() throws Exception {
        File dir = Jobs.folder("bd");
        Jobs.file(dir, "share/photos/p1.jpg", 1000);
        File own = new File(dir, "own");
        own.mkdirs();
        BaiduPan bd = new BaiduPan();
        bd.share("folder", "ab12", new File(dir, "share"));
        bd.user("u2", "bob", own);
        login("u2");
        MainActivity m = parse("https://pan.baidu.com/s/1folder?pwd=ab12");
        // A folder share raises a dialog first; its positive button confirms saving to the own
        // drive.
        Jobs.until("asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save counts as done only when the file exists in the own folder and the dialog's
        // title has changed to the saved message.
        Jobs.until("saved", () -> new File(own, "photos/p1.jpg").isFile()
                && "已转存到我的网盘".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button on the saved dialog leads to XDriveActivity, which must list the
        // copied photos folder.
        Activity drive = started(m, XDriveActivity.class);
        Jobs.until("listed", () -> Jobs.view(drive.findViewById(android.R.id.content), "photos ›") != null);
    }

    @Test
    public void aDeadShareSaysSo() {
        // This BaiduPan instance holds no shares, so the 1nothere link is unknown and a toast must
        // report it.
        new BaiduPan();
        login("u3");
        parse("https://pan.baidu.com/s/1nothere");
        Jobs.until("told", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("分享已失效"));
    }
}
