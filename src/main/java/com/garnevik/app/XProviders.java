/*
 * Names the provider behind a download: ofUrl maps a link's host to the key XProviderError and
 * XDlDiag classify with (baidu, lanzou, guangya, or direct for any other host), and label gives
 * the name put in front of a user message.
 */
package com.garnevik.app;

// 下载来源：按域名归到网盘或直链，并给出提示里用的名字。
final class XProviders {
    private XProviders() {}

    static String ofUrl(String url) {
        String h = XDlHosts.host(url);
        if (h.equals("baidu.com") || h.endsWith(".baidu.com")) return "baidu";
        if (h.contains("lanzou")) return "lanzou";
        if (h.contains("guangyapan")) return "guangya";
        return "direct";
    }

    static String label(String provider) {
        if ("baidu".equals(provider)) return "百度网盘";
        if ("lanzou".equals(provider)) return "蓝奏云";
        if ("guangya".equals(provider)) return "光鸭网盘";
        return "直链";
    }
}
