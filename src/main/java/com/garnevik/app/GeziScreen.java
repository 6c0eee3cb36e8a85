/*
 * Shows an empty `FrameLayout` as its content and, each time it is shown, starts the separate
 * parser activity from the host context. A launch failure becomes a toast with the exception text.
 * Hide and refresh do nothing, and `onBack` returns false, so the caller handles back itself.
 */
package com.garnevik.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 网盘链接解析入口：本屏只有一个空白根布局，切到该频道时拉起独立的解析面板
 * （com.mitato.downloader.ui.MainActivity），拉起失败就 toast 提示。
 */
public final class GeziScreen implements Screen {
    private final Context host;
    private final FrameLayout root;

    public GeziScreen(Context host) {
        this.host = host;
        this.root = new FrameLayout(host);
    }

    @Override
    public View view() {
        return root;
    }

    @Override
    public void onShow() {
        // This runs on every `onShow`, so each switch back to this channel calls `startActivity`
        // again.
        try {
            host.startActivity(new Intent(host, com.mitato.downloader.ui.MainActivity.class));
        } catch (Throwable t) { XCrash.toast(this.host, "打开网盘解析失败：" + t.toString()); }
    }

    @Override
    public void onHide() {}

    @Override
    public void refresh() {}

    @Override
    public boolean onBack() {
        return false;
    }
}
