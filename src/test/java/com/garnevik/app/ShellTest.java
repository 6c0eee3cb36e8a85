/*
 * Launches the app the way the launcher does and checks the shell around its screens: the tabs,
 * the update check at start, the night switch, the settings dialog and back handling. launch runs
 * SplashActivity, advances the main looper 1.2 s, takes the Intent the splash started and builds
 * MainActivity from it. SearchTest, UpdateTest and VideoScreenTest reuse launch and root. Whether
 * a screen is on view is read by reflection from MainActivity's private screens array. Saved
 * settings are read back from the xylx_prefs preferences file.
 */
package com.garnevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Jobs.click;
import static support.Jobs.last;
import static support.Jobs.tap;
import static support.Jobs.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppApi;
import stubs.SearchApi;
import stubs.UpdateServer;
import support.Jobs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** The start (S1) and the shell's jobs, from the launcher as Android runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTest {

    /** SplashActivity, 1.2 s, then the MainActivity it starts. */
    static ActivityController<MainActivity> launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash starts MainActivity only after its delay, so the main looper is idled for
        // 1200 ms of app clock to run that step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails early if the splash started anything other than MainActivity, before an activity
        // is built from that Intent.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building from next hands MainActivity whatever the splash put into the Intent.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Idling once more runs the work MainActivity posted during setup, so callers get a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    private static SharedPreferences prefs() {
        // The name must match the file the app writes to; the tests read night_mode, base_url and
        // auto_parse from it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("xylx_prefs", Context.MODE_PRIVATE);
    }

    /**
     * The start (the README's start command): the stand-ins of the app's servers up, the app from
     * its launcher; three tabs, the video tab first; a picture of it in target/start.png.
     */
    @Test
    public void startsFromLauncherOnVideoTab() throws Exception {
        File dir = Jobs.folder("start");
        // A 64 KiB file under media gives AppApi something to serve at start.
        Jobs.file(dir, "media/demo.mp4", 64 * 1024);
        new AppApi(new File(dir, "media"));
        File catalogue = new File(dir, "catalogue.tsv");
        Files.writeString(catalogue.toPath(), "demo\tquark\thttps://pan.quark.cn/s/demo\t\n");
        SearchApi.serve(catalogue);
        File updates = new File(dir, "update");
        updates.mkdirs();
        // UpdateTest shows that a package with code 14 is answered as the latest version, so the
        // check at start should offer no update here.
        UpdateServer.pack(updates, "app.apk", "com.garnevik.app", 14, "1.4");
        UpdateServer server = UpdateServer.serve(updates);

        MainActivity a = launch().get();
        // 2.5 s of app clock lets the delayed update check at launch fire. Jobs.until then waits
        // until the server has counted that request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Jobs.until("the launch's update check", () -> server.asked() > 0);
        View root = root(a);
        // The tab title is the assertion message, so a failure names the tab that is absent.
        for (String t : new String[] {"视频解析", "网盘查询", "网盘解析"}) assertNotNull(t, view(root, t));
        assertTrue(shown(a, VideoScreen.class));

        click(root, "解析说明");
        assertNotNull(view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "网盘解析"));
        ShadowDialog.getLatestDialog().dismiss();

        View content = a.findViewById(android.R.id.content);
        // The bitmap takes the content view's laid-out size, and NATIVE graphics mode makes draw
        // render real pixels into it.
        Bitmap b = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(b));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    public void navSwitchesScreens() {
        MainActivity a = launch().get();
        View root = root(a);
        tap(last(root, "网盘查询"));
        assertTrue(shown(a, SearchScreen.class));
        tap(last(root, "网盘解析"));
        assertTrue(shown(a, PanScreen.class));
        assertFalse(shown(a, SearchScreen.class));
    }

    /** Whether the screen of this class is the one on view. */
    private static boolean shown(MainActivity a, Class<?> cls) {
        try {
            // Reading the private field by reflection ties this helper to the name screens and to
            // that field holding an Object array.
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("screens");
            f.setAccessible(true);
            for (Object s : (Object[]) f.get(a)) {
                // The first element of the wanted class decides, and it counts as shown only while
                // its view is VISIBLE.
                if (cls.isInstance(s)) return ((Screen) s).view().getVisibility() == View.VISIBLE;
            }
        } catch (ReflectiveOperationException e) {
            // If the field does not exist or cannot be read, the test fails instead of quietly
            // getting false.
            throw new AssertionError(e);
        }
        // No screen of that class in the array counts as not shown.
        return false;
    }

    @Test
    public void nightToggleIsKeptAfterRestart() {
        ActivityController<MainActivity> c = launch();
        click(root(c.get()), "切换夜间模式");
        assertTrue(prefs().getBoolean("night_mode", false));
        // night is a static field and would live on through recreate in the same process. Clearing
        // it means only the saved preference can bring night mode back.
        MainActivity.night = false;   // a new process starts without it
        // recreate builds a fresh MainActivity instance in the same controller. The idle lets its
        // posted work run before the checks.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.night);
        // The toggle's label follows the mode, so finding the other label shows that the screen
        // changed, not only the flag.
        assertNotNull(view(root(c.get()), "切回浅色模式"));
    }

    @Test
    public void settingsSaveAddressAndAutoParse() {
        MainActivity a = launch().get();
        // A long press on the view showing TAB_BRAND opens the settings dialog.
        View title = view(root(a), MainActivity.TAB_BRAND);
        title.performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View box = d.getWindow().getDecorView();
        assertNotNull(view(box, "接口设置"));
        EditText input = (EditText) Jobs.all(box).stream().filter(v -> v instanceof EditText).findFirst().get();
        input.setText("  api.example/  ");
        ((Switch) view(box, "粘贴后自动解析")).setChecked(true);
        click(box, "保存");
        assertEquals("http://api.example", prefs().getString("base_url", null));
        assertTrue(prefs().getBoolean("auto_parse", false));
        assertFalse(d.isShowing());
    }

    @Test
    public void backGoesToVideoThenSecondPressWithinTwoSecondsFinishes() {
        MainActivity a = launch().get();
        tap(last(root(a), "网盘解析"));
        // From another tab, the first back returns to the video tab instead of leaving the app.
        a.onBackPressed();
        assertTrue(shown(a, VideoScreen.class));
        // On the video tab a back only shows a toast and the activity stays. The next back, with
        // no clock advanced and so well within two seconds, finishes it.
        a.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
