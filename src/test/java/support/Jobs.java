package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the job tests share: waiting on the app's threads, and files for the stand-ins. */
public final class Jobs {
    private Jobs() {}

    /** Runs the main looper until cond holds; fails after 30 s. */
    public static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Every view under root, root first, depth first. */
    public static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** until, with the main looper's clock moved on by step each round, so delayed posts run. */
    public static void until(String what, Duration step, BooleanSupplier cond) {
        until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return cond.getAsBoolean();
        });
    }

    /** The first view under root (depth first) whose text or content description is s, or null. */
    public static View view(View root, String s) {
        if (root == null) return null;
        if (s.contentEquals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && s.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = view(g.getChildAt(i), s);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The last view under root whose text or content description is s, or null. */
    public static View last(View root, String s) {
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View v = last(g.getChildAt(i), s);
                if (v != null) return v;
            }
        }
        return view(root, s) == root ? root : null;
    }

    /** Clicks the view that view(root, s) finds (or its clickable parent); fails when none. */
    public static void click(View root, String s) {
        View v = view(root, s);
        if (v == null) throw new AssertionError("no view shows " + s);
        tap(v);
    }

    /** Clicks v (or its clickable parent) and runs the main looper. */
    public static void tap(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new empty folder under the build's temp dir. */
    public static File folder(String name) {
        try {
            return Files.createTempDirectory(name).toFile();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a file of n pseudo-random bytes (seeded by its name) and returns it. */
    public static File file(File dir, String path, int n) {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        byte[] b = new byte[n];
        new java.util.Random(path.hashCode()).nextBytes(b);
        try {
            Files.write(f.toPath(), b);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return f;
    }
}
