/*
 * Checks that download tasks saved to the store file are reloaded when the download list screen
 * starts after a simulated restart, and that they come back paused. On resume, each task either
 * fetches just its unfinished segment or starts the file over. MediaStore output streams are
 * captured in a map, so the bytes the app publishes can be compared with the served files. The
 * host's request log shows which byte ranges were asked for.
 */
package com.garnevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DirectHost;
import support.Jobs;

@RunWith(RobolectricTestRunner.class)
public class XDlTest {
    /** What the app writes into MediaStore (Downloads, videos), by the Uri it was given. */
    static Map<Uri, ByteArrayOutputStream> published(Context c) {
        Map<Uri, ByteArrayOutputStream> m = new ConcurrentHashMap<>();
        for (int i = 0; i < 40; i++) {
            // Even values of i map to Downloads and odd ones to Videos, each with id i / 2, so
            // both collections get ids 0 to 19; for example, i = 7 gives the video Uri ending in
            // /3.
            Uri u = Uri.parse((i % 2 == 0 ? MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI) + "/" + i / 2);
            // Each open of a registered Uri puts a fresh stream in the map, replacing any earlier
            // one, so the map holds only the last bytes written to that Uri.
            shadowOf(c.getContentResolver()).registerOutputStreamSupplier(u, () -> {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                m.put(u, o);
                return o;
            });
        }
        return m;
    }

    /**
     * Builds one saved task record in the shape the store file holds: segs is the number of
     * segment sizes, and segDone[k] is how many bytes of segment k are already in the temp file.
     */
    static JSONObject saved(String id, String path, File temp, long total, int state,
                            long[] size, long[] done) throws Exception {
        return new JSONObject().put("id", id).put("url", "https://direct.example/" + path)
                .put("name", path).put("total", total).put("state", state).put("ranges", true)
                .put("temp", temp.getPath()).put("segs", size.length)
                .put("segSize", new JSONArray(size)).put("segDone", new JSONArray(done));
    }

    /**
     * After a restart the saved tasks come back paused in 下载列表; 继续 fetches only the missing
     * segment when the file is as planned, and starts over when the host's file has another length.
     */
    @Test
    public void restoredTasksResumeTheirSegmentsOrStartOver() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File root = Jobs.folder("direct");
        byte[] a = Files.readAllBytes(Jobs.file(root, "a.bin", 300_000).toPath());
        byte[] b = Files.readAllBytes(Jobs.file(root, "b.bin", 200_000).toPath());
        DirectHost.serve(root);
        Map<Uri, ByteArrayOutputStream> out = published(app);

        File dir = new File(app.getExternalFilesDir(null), "xdl");
        dir.mkdirs();
        File ta = new File(dir, "ta.part"), tb = new File(dir, "tb.part");
        // ta's temp file holds exactly the first 150,000 bytes of a.bin, which agrees with its
        // saved segDone of {150000, 0}, so only the second segment is outstanding.
        Files.write(ta.toPath(), Arrays.copyOf(a, 150_000));
        // tb claims a 250,000-byte total while the host's b.bin has 200,000 bytes, and its temp
        // file is all zeros, so the published output matches b only if the task discards that data
        // and downloads again.
        Files.write(tb.toPath(), new byte[100_000]);
        JSONArray tasks = new JSONArray()
                .put(saved("ta", "a.bin", ta, 300_000, 1, new long[]{150_000, 150_000}, new long[]{150_000, 0}))
                .put(saved("tb", "b.bin", tb, 250_000, 5, new long[]{125_000, 125_000}, new long[]{100_000, 0}));
        Files.write(new File(app.getFilesDir(), XDlStore.FILE).toPath(),
                new JSONObject().put("tasks", tasks).toString().getBytes("UTF-8"));

        // as after a restart: no tasks in memory and nothing restored yet in this process
        synchronized (XDl.ALL) { XDl.ALL.clear(); }
        // Clears the static restored flag through reflection, so that starting DlActivity below
        // loads the store file again.
        Field restored = XDlStore.class.getDeclaredField("restored");
        restored.setAccessible(true);
        restored.set(null, false);
        DlActivity list = Robolectric.buildActivity(DlActivity.class).setup().get();
        // The tasks sit in ALL in their saved order, so t1 is ta and t2 is tb.
        XDl.Task t1 = XDl.ALL.get(0), t2 = XDl.ALL.get(1);
        assertEquals(XDl.PAUSED, t1.job.state);
        assertTrue(t1.autoPaused);
        assertEquals(150_000, t1.job.got.get());

        View page = list.findViewById(android.R.id.content);
        // Taps every view labelled 继续 that can be found; the loop stops only when none is left, so
        // each tap has to relabel or remove the button it hit.
        for (View v; (v = Jobs.view(page, "继续")) != null; ) Jobs.tap(v);
        Jobs.until("both finish", () -> t1.job.state == Dl.DONE && t2.job.state == Dl.DONE);
        // out is keyed by the Uri each job published to; a whole-array match shows that the kept
        // first half plus the fetched second half make up a.bin.
        assertArrayEquals(a, out.get(t1.job.uri).toByteArray());
        assertArrayEquals(b, out.get(t2.job.uri).toByteArray());
        synchronized (DirectHost.SEEN) {
            // The a.bin requests must include the range 150000-299999, which is the second
            // 150,000-byte segment, and must number exactly two, so the kept first segment is not
            // fetched again.
            assertTrue(DirectHost.SEEN.toString(), DirectHost.SEEN.contains("/a.bin bytes=150000-299999"));
            assertEquals(2, DirectHost.SEEN.stream().filter(s -> s.startsWith("/a.bin")).count());
        }
    }
}
