/*
 * Adds a floating rounded "下载" button to a host layout and sends its tap to `DlActivity` through
 * `open`. All sizes are given in dp and multiplied by the screen density, so the button looks the
 * same on every screen. Any failure while building or adding it is swallowed, so the host page is
 * never affected. `attachTop` does nothing.
 */
package com.garnevik.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * App 里的下载入口：右下角一个「下载」悬浮按钮，点开独立的下载页。
 */
public final class DlUi {
    private DlUi() {}

    /** 在 root 右下角挂一个圆角「下载」按钮，点击打开下载页；任何异常都吞掉，不影响宿主页面。 */
    public static void attachFab(final Activity a, ViewGroup root) {
        if (a == null || root == null) return;
        try {
            // Density turns dp into pixels: at density 2.0, `padH` is (int)(16*2)=32 px and `padV`
            // is 18 px.
            float d = a.getResources().getDisplayMetrics().density;
            TextView fab = new TextView(a);
            fab.setText("下载");
            fab.setTextColor(0xFFFFFFFF);
            fab.setTextSize(12f);
            fab.setGravity(Gravity.CENTER);
            int padH = (int) (16f * d), padV = (int) (9f * d);
            fab.setPadding(padH, padV, padH, padV);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF1F7A4C);
            bg.setCornerRadius(24f * d);
            fab.setBackground(bg);
            fab.setElevation(8f * d);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(a);
                }
            });
            // The bottom-end gravity takes effect when `root` lays children out as a `FrameLayout`
            // does.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            // The margins are 14dp from the end edge and 104dp from the bottom, so at density 3
            // the button sits 42 px from the end and 312 px up.
            lp.setMargins(0, 0, (int) (14f * d), (int) (d * 104f));
            root.addView(fab, lp);
        } catch (Throwable t) {}
    }

    /** 顶部入口：不添加任何内容。 */
    public static void attachTop(final Activity a, ViewGroup root) {}

    /**
     * The Intent is built inside the try, so a null activity or a failed launch is dropped without
     * any message.
     */
    public static void open(Activity a) {
        try { a.startActivity(new Intent(a, DlActivity.class)); } catch (Throwable t) {}
    }
}
