/*
 * Checks OpenProvider as used below Android 10, where Dl saves media into a folder under DCIM. A
 * saved file is served by name with its video MIME type, and its bytes must match the source file.
 * An encoded ../ name that would reach a sibling file in DCIM must be refused with
 * FileNotFoundException.
 */
package com.garnevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Jobs;

/** 打开 below Android 10: a saved file is handed over by name, and nothing outside its folder. */
@RunWith(RobolectricTestRunner.class)
public class OpenProviderTest {
    @Test
    public void servesTheSavedFileOnly() throws Exception {
        // where Dl puts media below Android 10
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "灵析助手");
        File saved = Jobs.file(dir, "a.mp4", 5000);
        // This file lies one level above the served folder and is the target of the escape attempt
        // below.
        Jobs.file(dir.getParentFile(), "other.jpg", 10);
        OpenProvider p = Robolectric.setupContentProvider(OpenProvider.class, OpenProvider.AUTHORITY);
        Uri uri = OpenProvider.uriFor("a.mp4", true);
        assertEquals("video/mp4", p.getType(uri));
        try (ParcelFileDescriptor fd = p.openFile(uri, "r"); FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertArrayEquals(Files.readAllBytes(saved.toPath()), in.readAllBytes());
        }
        try {
            // %2F keeps the slash inside a single path segment, so the name decodes to
            // ../other.jpg rather than forming a separate path segment.
            p.openFile(Uri.parse("content://" + OpenProvider.AUTHORITY + "/c/..%2Fother.jpg"), "r");
            fail("a name leaving the folder was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
