package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
