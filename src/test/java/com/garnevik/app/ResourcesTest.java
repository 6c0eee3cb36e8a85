/*
 * Inflates the main layout under the app theme in Robolectric. It then checks that ids from the
 * com.mitato.downloader R class resolve to a view, a colour and a string.
 */
package com.garnevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void givenIdsFindTheirViews() {
        Application app = RuntimeEnvironment.getApplication();
        // The theme is set before inflation so any theme attributes the layout uses can resolve.
        app.setTheme(com.mitato.downloader.R.style.Theme_GeZi);
        View v = LayoutInflater.from(app).inflate(com.mitato.downloader.R.layout.activity_main, null);
        assertNotNull(v.findViewById(com.mitato.downloader.R.id.etLink));
        // getColor returns an ARGB int, so the brand colour is compared with full alpha, 0xFF.
        assertEquals(0xFF2F7BF6, app.getColor(com.mitato.downloader.R.color.brand));
        assertEquals("下载器", app.getString(com.mitato.downloader.R.string.app_name));
    }
}
