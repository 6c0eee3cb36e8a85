/*
 * Adds the per-drive concurrency setting that XThreads keeps to the settings screen, right under
 * the global thread groups. Each drive gets one row showing XThreads.label; a tap opens a choice
 * of follow, auto (up to XThreads.autoCap streams) or a fixed count, stored through
 * XThreads.setMode (Xunlei's fixed counts through setXunleiCap); the counts offered stop at the
 * drive's autoCap. The row is then redrawn.
 */
package com.mitato.patch;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitato.downloader.R;
import com.mitato.downloader.core.PanKind;

public final class XUi {
    private XUi() {}

    private static final int[] COUNTS = {1, 2, 4, 8, 16, 32, 64, 128};

    /** 在设置页总线程档位下面加上各网盘的并发档位。 */
    public static void attachThreadsSetting(final Activity act) {
        View anchor = act.findViewById(R.id.rgThreads2);
        if (anchor == null || !(anchor.getParent() instanceof LinearLayout)) return;
        ViewGroup box = (ViewGroup) anchor.getParent();
        int at = box.indexOfChild(anchor) + 1;
        PanKind[] kinds = {PanKind.QUARK, PanKind.UC, PanKind.ALIYUN, PanKind.XUNLEI};
        for (final PanKind kind : kinds) {
            final TextView row = new TextView(act);
            int pad = (int) (10 * act.getResources().getDisplayMetrics().density);
            row.setPadding(0, pad, 0, pad);
            row.setText(XThreads.label(act, kind));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { choose(act, kind, row); }
            });
            box.addView(row, at++);
        }
    }

    private static void choose(final Activity act, final PanKind kind, final TextView row) {
        final int cap = XThreads.autoCap(kind);
        int n = 0;
        for (int c : COUNTS) if (c <= cap) n++;
        final String[] items = new String[n + 2];
        final int[] modes = new int[n + 2];
        items[0] = "跟随总档位"; modes[0] = XThreads.MODE_FOLLOW;
        items[1] = "自动（最多 " + cap + " 路）"; modes[1] = XThreads.MODE_AUTO;
        for (int i = 0; i < n; i++) { items[i + 2] = COUNTS[i] + " 路"; modes[i + 2] = COUNTS[i]; }
        new AlertDialog.Builder(act)
                .setTitle(XThreads.name(kind) + "并发")
                .setItems(items, (d, which) -> {
                    int mode = modes[which];
                    if (kind == PanKind.XUNLEI && mode > 0) XThreads.setXunleiCap(act, mode);
                    else XThreads.setMode(act, kind, mode);
                    row.setText(XThreads.label(act, kind));
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
