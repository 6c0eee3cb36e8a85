/*
 * Copies finished download files into a subfolder of the public Downloads directory and remembers
 * which tasks were copied. Tasks are only read by reflection on public no-argument getters
 * (getFile, getName, getId, getStatus), and the task list comes from TaskStore.INSTANCE.all().
 * Both entry points go through exportTask. exportTask checks the saved flag, claims the task key
 * in IN_FLIGHT, copies with exportToDownloads, and sets the flag only when the copy reports a
 * destination. Saved flags are booleans in the x_auto_export preferences, keyed by KEY plus the
 * task id.
 */
package com.mitato.patch;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class XExport {
    private static final String PREFS = "x_auto_export";
    private static final String KEY = "saved_";
    private static final String FOLDER = "\u9e3d\u5b50\u4e0b\u8f7d";

    private static final Object LOCK = new Object();
    /**
     * Keys whose copy is running right now, guarded by LOCK, so the blocking call and the
     * background scan never copy the same task at the same time.
     */
    private static final Set<String> IN_FLIGHT = new HashSet<String>();

    /**
     * A single daemon worker, so background scans run one after another and never keep the process
     * alive.
     */
    private static final ExecutorService POOL =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "x-auto-export");
                    t.setDaemon(true);
                    return t;
                }
            });

    /** 在当前线程把单个任务导出到公共下载目录。 */
    public static void autoSaveBlocking(Context ctx, Object task) {
        // A null context reaches exportTask as null, and exportTask then returns false without
        // doing anything.
        Context app = ctx == null ? null : ctx.getApplicationContext();
        exportTask(app, task);
    }

    /** 在后台扫描所有已完成任务，导出尚未保存的。 */
    public static void autoSaveFinished(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        POOL.execute(new Runnable() {
            @Override public void run() {
                try {
                    // TaskStore is looked up by name at runtime. If the class, its INSTANCE field
                    // or its all method is missing, the exception is swallowed and the scan does
                    // nothing.
                    Class<?> storeClass = Class.forName("com.mitato.downloader.engine.TaskStore");
                    Object store = storeClass.getField("INSTANCE").get(null);
                    Object result = storeClass.getMethod("all").invoke(store);
                    if (!(result instanceof List<?>)) return;
                    List<?> tasks = (List<?>) result;
                    for (Object task : tasks) {
                        if (task == null) continue;
                        Object status = call(task, "getStatus");
                        // Only tasks whose status prints as DONE are exported; a failed getStatus
                        // call yields null and the task is skipped.
                        if (status == null || !"DONE".equals(String.valueOf(status))) continue;
                        exportTask(app, task);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /** 该任务的文件是否已成功导出过。 */
    public static boolean isSaved(Context ctx, Object task) {
        if (ctx == null || task == null) return false;
        File src = fileOf(task);
        if (src == null) return false;
        // Reads only the flag; it does not check that the exported copy still exists.
        return prefs(ctx.getApplicationContext()).getBoolean(keyOf(task, src), false);
    }

    private static boolean exportTask(Context appCtx, Object task) {
        if (appCtx == null || task == null) return false;
        File src = fileOf(task);
        // A missing, non-regular or empty source file is never exported and never marked.
        if (src == null || !src.isFile() || src.length() <= 0L) return false;
        String key = keyOf(task, src);
        SharedPreferences prefs = prefs(appCtx);
        // A task that was already exported counts as success without copying again.
        if (prefs.getBoolean(key, false)) return true;
        synchronized (LOCK) {
            // A copy that ended since the check above has set the flag before releasing its key.
            if (prefs.getBoolean(key, false)) return true;
            // Another thread holds this key, so false is returned here; that thread sets the flag
            // if its copy succeeds.
            if (IN_FLIGHT.contains(key)) return false;
            IN_FLIGHT.add(key);
        }
        try {
            String destination = exportToDownloads(appCtx, src, nameOf(task, src));
            if (destination == null) return false;
            // The flag is written only after a non-null destination, so a failed copy is tried
            // again on the next scan.
            prefs.edit().putBoolean(key, true).apply();
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            synchronized (LOCK) {
                IN_FLIGHT.remove(key);
            }
        }
    }

    private static String exportToDownloads(Context appCtx, File src, String displayName) {
        // On API 29 and above the file goes through MediaStore. IS_PENDING 1 keeps the new entry
        // hidden while the bytes are written, and it is set back to 0 once the copy ends.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = appCtx.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeOf(displayName));
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) return null;
            try {
                OutputStream out = resolver.openOutputStream(target);
                if (out == null) {
                    // Removes the row that was just inserted, so no empty entry is left behind.
                    resolver.delete(target, null, null);
                    return null;
                }
                copy(src, out);
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(target, values, null, null);
                // Callers only check this value against null; the path text itself is not used.
                return Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "/" + displayName;
            } catch (Throwable ignored) {
                try { resolver.delete(target, null, null); } catch (Throwable ignore) {}
                return null;
            }
        }

        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), FOLDER);
        if (!folder.exists() && !folder.mkdirs()) return null;
        // The final name is picked first. The bytes go to a hidden .part file and are then
        // renamed, so the visible name only appears with complete content.
        String finalName = uniqueName(folder, displayName);
        File target = new File(folder, finalName);
        File temp = new File(folder, ".x-export-" + System.nanoTime() + ".part");
        try {
            copy(src, new FileOutputStream(temp));
            if (!temp.renameTo(target)) {
                temp.delete();
                return null;
            }
            return target.getAbsolutePath();
        } catch (Throwable ignored) {
            try { temp.delete(); } catch (Throwable ignore) {}
            return null;
        }
    }

    /**
     * Always closes both streams, so the caller gives up ownership of output. The loop ends when
     * read returns -1 at end of file.
     */
    private static void copy(File src, OutputStream output) throws Exception {
        InputStream input = null;
        try {
            input = new FileInputStream(src);
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            output.flush();
            if (output instanceof FileOutputStream) {
                // Syncing is only possible for a FileOutputStream; a sync failure is ignored.
                try { ((FileOutputStream) output).getFD().sync(); } catch (Throwable ignored) {}
            }
        } finally {
            try { if (input != null) input.close(); } catch (Throwable ignored) {}
            try { output.close(); } catch (Throwable ignored) {}
        }
    }

    private static File fileOf(Object task) {
        Object value = call(task, "getFile");
        return value instanceof File ? (File) value : null;
    }

    private static String nameOf(Object task, File src) {
        Object value = call(task, "getName");
        String name = value == null ? "" : String.valueOf(value).trim();
        if (name.length() == 0) name = src.getName();
        // Path separators become underscores, so the name stays one segment, e.g. a/b.mp4 becomes
        // a_b.mp4.
        name = name.replace('/', '_').replace('\\', '_');
        return name.length() == 0 ? "download.bin" : name;
    }

    private static String keyOf(Object task, File src) {
        Object value = call(task, "getId");
        String id = value == null ? "" : String.valueOf(value);
        // Without an id the key uses the path and size, e.g. saved_/d/x.bin:1024 for a 1024-byte
        // file, so the key changes when the size changes.
        if (id.length() == 0) id = src.getAbsolutePath() + ":" + src.length();
        return KEY + id;
    }

    private static Object call(Object target, String name) {
        try {
            // getMethod finds only public methods without parameters; a missing method or any
            // exception inside the call gives null.
            Method method = target.getClass().getMethod(name);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String uniqueName(File folder, String name) {
        File first = new File(folder, name);
        if (!first.exists()) return name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Tries numbered variants, e.g. movie.mp4, then movie (1).mp4, up to (999), and then falls
        // back to a timestamp suffix. A leading dot (dot == 0) is not treated as an extension.
        for (int i = 1; i < 1000; i++) {
            String candidate = base + " (" + i + ")" + ext;
            if (!new File(folder, candidate).exists()) return candidate;
        }
        return base + "-" + System.currentTimeMillis() + ext;
    }

    private static String mimeOf(String name) {
        // Matching is case-insensitive, so CLIP.MKV maps to video/x-matroska; unknown suffixes get
        // application/octet-stream.
        String lower = name == null ? "" : name.toLowerCase();
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".rar")) return "application/x-rar-compressed";
        if (lower.endsWith(".7z")) return "application/x-7z-compressed";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".txt")) return "text/plain";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".flac")) return "audio/flac";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".avi")) return "video/x-msvideo";
        if (lower.endsWith(".mov")) return "video/quicktime";
        if (lower.endsWith(".ts")) return "video/mp2t";
        return "application/octet-stream";
    }
}
