/*
 * Checks PanApi's share-link helpers as plain functions. platformOf maps a URL to a family key, or
 * to null when the host is not one it knows. pickLink finds the URL inside pasted share text.
 * splitPwd takes a pwd query parameter out of a link. pickCode reads a code written after 提取码 in
 * the text.
 */
package com.garnevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** How pasted share text is read: which family, which link, which extraction code. */
public class PanLinksTest {
    @Test
    public void eachFamilyIsToldFromItsLinks() {
        // Each row is {expected key, link}, and a null key means the host should not be
        // recognised. One family appears twice so that both its /s/ form and its share/init?surl=
        // form are checked.
        String[][] cases = {
            {"quark", "https://pan.quark.cn/s/3fa9c1d2e4"}, {"uc", "https://drive.uc.cn/s/9ab1c2"},
            {"123", "https://www.123pan.com/s/Ab3x-Yz9"}, {"lanzou", "https://wwi.lanzoui.com/iAbc123"},
            {"guangya", "https://www.guangyapan.com/s/gY5k"}, {"xunlei", "https://pan.xunlei.com/s/VNx_9-a"},
            {"baidu", "https://pan.baidu.com/s/1AbCd12"}, {"baidu", "https://pan.baidu.com/share/init?surl=AbCd12"},
            {null, "https://www.alipan.com/s/xyz"}, {null, "https://example.com/s/abc"},
        };
        // The link is the assertion message, so a failure names the row that broke.
        for (String[] c : cases) assertEquals(c[1], c[0], PanApi.platformOf(c[1]));
    }

    @Test
    public void theLinkAndItsCodeComeOutOfAShareText() {
        String text = "复制这段内容打开「百度网盘」：https://pan.baidu.com/s/1AbCd12?pwd=q1w2&from=app。";
        String link = PanApi.pickLink(text);
        assertEquals("https://pan.baidu.com/s/1AbCd12?pwd=q1w2&from=app", link);
        // splitPwd drops pwd=q1w2 and keeps from=app, returning {link without pwd, code}. The next
        // line shows that a link with no pwd gives null as the second element.
        assertArrayEquals(new String[]{"https://pan.baidu.com/s/1AbCd12?from=app", "q1w2"}, PanApi.splitPwd(link));
        assertArrayEquals(new String[]{"https://www.123pan.com/s/Ab3x-Yz9", null}, PanApi.splitPwd("https://www.123pan.com/s/Ab3x-Yz9"));
        assertEquals("k2m3", PanApi.pickCode("https://www.123pan.com/s/Ab3x-Yz9 提取码：k2m3 来自分享"));
        // The four-character k2m3 is accepted after the label, while the six-character run k2m3x5
        // is expected to give null.
        assertNull(PanApi.pickCode("提取码：k2m3x5"));
        assertNull(PanApi.pickLink("没有链接"));
    }
}
