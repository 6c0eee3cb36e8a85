/*
 * Keeps a public copy of a downloaded update package in Download/星辰助手, the folder Installer
 * names when the system installer cannot be opened, so the user can still install it by hand.
 * From Android 10 the copy goes through MediaStore's Downloads collection; before that it is a
 * plain file copy. A copy of the same name already there is left alone. It runs on its own
 * thread and every failure is dropped: the private file in update/ is what gets installed.
 */
package com.garnevik.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class PubCopy {
    private PubCopy() {}

    static final String FOLDER = "星辰助手";

    static void keep(Activity act, final File apk) {
        if (act == null || apk == null || !apk.isFile()) return;
        final ContentResolver cr = act.getApplicationContext().getContentResolver();
        new Thread(new Runnable() { public void run() {
            try { if (Build.VERSION.SDK_INT >= 29) keepQ(cr, apk); else keepFile(apk); }
            catch (Throwable ignore) { }
        }}, "x-pub-copy").start();
    }

    private static void keepQ(ContentResolver cr, File apk) throws Exception {
        Uri col = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String rel = Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "/";
        Cursor c = cr.query(col, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{apk.getName(), rel}, null);
        try { if (c != null && c.moveToFirst()) return; } finally { if (c != null) c.close(); }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, apk.getName());
        v.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
        // IS_PENDING hides the entry from other apps until the bytes are all there.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri u = cr.insert(col, v);
        if (u == null) return;
        OutputStream out = cr.openOutputStream(u);
        if (out == null) { cr.delete(u, null, null); return; }
        copy(apk, out);
        v.clear();
        v.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(u, v, null, null);
    }

    private static void keepFile(File apk) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER);
        File dst = new File(dir, apk.getName());
        if (dst.length() == apk.length() || (!dir.isDirectory() && !dir.mkdirs())) return;
        copy(apk, new FileOutputStream(dst));
    }

    private static void copy(File src, OutputStream out) throws Exception {
        InputStream in = new FileInputStream(src);
        try {
            byte[] b = new byte[64 * 1024]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        } finally { in.close(); out.close(); }
    }
}
