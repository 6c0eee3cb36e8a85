/*
 * Drives the search tab from launch to results. setUp writes a three-row tab-separated catalogue
 * (title, family, link, code), serves it through SearchApi, launches through ShellTest.launch and
 * opens the tab. Each test types a keyword into the one visible EditText, clicks 搜索 and waits with
 * Jobs.until for the result text. The tests then check the hit count, the code label, clipboard
 * copying, and the messages for no hit and for a blank keyword.
 */
package com.garnevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static support.Jobs.click;
import static support.Jobs.last;
import static support.Jobs.tap;
import static support.Jobs.view;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.SearchApi;
import support.Jobs;

/** 网盘查询 (Q1) against the search stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity a;
    private View root;

    @Before public void setUp() throws Exception {
        File cat = new File(Jobs.folder("search"), "catalogue.tsv");
        // Two titles contain 流浪地球 and the third does not, so that keyword should list two hits. An
        // empty fourth column means a row has no code, while k7p2 shows up in its row's label.
        Files.writeString(cat.toPath(), "流浪地球 2\t夸克网盘\thttps://pan.quark.cn/s/a1b2c3\t\n"
                + "流浪地球（原著）\t百度网盘\thttps://pan.baidu.com/s/1xYz\tk7p2\n"
                + "三体\t阿里云盘\thttps://www.alipan.com/s/q9\t\n");
        SearchApi.serve(cat);
        a = ShellTest.launch().get();
        root = ShellTest.root(a);
        tap(last(root, "网盘查询"));   // the nav item (the screen's title says the same)
    }

    /** The keyword field: the one field on screen. */
    private static EditText field(View v) {
        // Only shown fields count, so hidden fields, such as those on screens not in view, are
        // skipped. get() throws if no visible field exists.
        return (EditText) Jobs.all(v).stream().filter(e -> e instanceof EditText && e.isShown()).findFirst().get();
    }

    private void search(String kw) {
        field(root).setText(kw);
        click(root, "搜索");
    }

    @Test public void twoHitsListedAndLinkCopied() {
        search("流浪地球");
        Jobs.until("results", () -> view(root, "找到 2 条") != null);
        assertNotNull(view(root, "夸克网盘"));
        assertNotNull(view(root, "百度网盘 · 提取码 k7p2"));
        // click acts on one 复制链接 button, and the assertion expects the first catalogue row's link
        // on the clipboard.
        click(root, "复制链接");
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals("https://pan.quark.cn/s/a1b2c3", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void noHitSaysSoAndEmptyKeywordAsksForOne() {
        search("火星救援");
        Jobs.until("none", () -> view(root, "没有找到「火星救援」") != null);
        // A keyword of two spaces counts as empty, so no search runs and a toast asks for a
        // keyword.
        search("  ");
        assertEquals("先输入关键词", ShadowToast.getTextOfLatestToast());
    }
}
