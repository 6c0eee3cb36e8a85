/*
 * 下载列表 (opened by DlUi.open): every XDl task, newest first, with its name, a progress bar in
 * tenths of a percent and a status line (percent, bytes, speed and threads while running, or its
 * end state), plus one button that pauses a running task and continues a paused or failed one
 * from where its segments stopped. Saved tasks are restored on open; the list redraws every
 * second while the screen is shown.
 */
package com.garnevik.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/** 下载列表：进度、速度、暂停 / 继续。 */
public final class DlActivity extends Activity {
    private static final int GREEN = 0xFF1F7A4C;
    private static final int INK = 0xFF374151;
    private static final int MUTED = 0xFF6B7280;

    /**
     * Main-thread handler that drives the once-a-second redraw; tick reschedules itself after each
     * draw.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout list;
    /**
     * The chain is started in onResume and removed in onPause, so it only runs while the screen is
     * in front.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            draw();
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Saved tasks are loaded before the first draw, which happens once onResume posts tick.
        XDl.restore(this);
        // Converts dp to pixels: at density 2.0 the 16 dp padding becomes 32 px.
        float d = getResources().getDisplayMetrics().density;
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.WHITE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * d);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("下载列表");
        title.setTextSize(18);
        title.setTextColor(INK);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);
        // Only this container is emptied and refilled by draw; the title above it stays.
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        sv.addView(root);
        setContentView(sv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ui.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(tick);
    }

    private void draw() {
        ArrayList<XDl.Task> ts;
        // Copies the shared task list under its own lock, so views are built without holding it
        // while other threads change the list.
        synchronized (XDl.ALL) { ts = new ArrayList<>(XDl.ALL); }
        // Every row is rebuilt on each tick, so each button's listener always refers to the task
        // as listed at the latest draw.
        list.removeAllViews();
        if (ts.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("还没有下载任务。在「直连通道」粘贴直链或网盘分享开始下载。");
            empty.setTextColor(MUTED);
            empty.setPadding(0, (int) (24 * getResources().getDisplayMetrics().density), 0, 0);
            list.addView(empty);
            return;
        }
        for (XDl.Task t : ts) list.addView(row(t));
    }

    private View row(final XDl.Task t) {
        float d = getResources().getDisplayMetrics().density;
        // state is read once into s for the label, bar and status of this row.
        Dl.Job j = t.job;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, (int) (14 * d), 0, 0);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(this);
        name.setText(j.name);
        name.setTextSize(14);
        name.setTextColor(INK);
        head.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // 下载中 / 等冷却 → 暂停；已暂停 → 继续；失败 → 重试；完成 / 取消没有按钮
        int s = j.state;
        String act = s == Dl.RUNNING || s == XDl.WAITING ? "暂停"
                : s == XDl.PAUSED ? "继续" : s == Dl.FAILED ? "重试" : null;
        if (act != null) {
            TextView btn = new TextView(this);
            btn.setText(act);
            btn.setTextSize(12);
            btn.setTextColor(Color.WHITE);
            int ph = (int) (12 * d), pv = (int) (5 * d);
            btn.setPadding(ph, pv, ph, pv);
            GradientDrawable g = new GradientDrawable();
            g.setColor(GREEN);
            g.setCornerRadius(14 * d);
            btn.setBackground(g);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Re-reads the live state instead of s, because the task may have changed in
                    // the up to one second since the row was drawn.
                    if (t.job.state == Dl.RUNNING || t.job.state == XDl.WAITING) XDl.pause(t);
                    else XDl.resume(t);
                    // Redraws at once so the button and status show the new state without waiting
                    // for the next tick.
                    draw();
                }
            });
            head.addView(btn);
        }
        box.addView(head);

        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Scale of 1000 means tenths of a percent: percent() 456 fills the bar to 45.6%.
        pb.setMax(1000);
        // A finished task always shows a full bar, whatever percent() reports.
        pb.setProgress(s == Dl.DONE ? 1000 : t.percent());
        box.addView(pb);

        TextView st = new TextView(this);
        st.setText(status(t));
        st.setTextSize(12);
        // Failed tasks get a red status line; all others use the muted gray.
        st.setTextColor(s == Dl.FAILED ? 0xFFB91C1C : MUTED);
        box.addView(st);
        return box;
    }

    /** "45.6% · 1.2 MB / 2.6 MB · 300.0 KB/s · 4 线程" while running; the end state otherwise. */
    private static String status(XDl.Task t) {
        Dl.Job j = t.job;
        long got = j.got.get();
        // Percent appears only when the total size is known; percent() 456 prints as "45.6%".
        String pct = j.total > 0
                ? String.format(Locale.US, "%d.%d%%", t.percent() / 10, t.percent() % 10) + " · " : "";
        // Without a known total only the bytes received are shown, with no " / total".
        String size = XDl.bytes(got) + (j.total > 0 ? " / " + XDl.bytes(j.total) : "");
        switch (j.state) {
            case Dl.RUNNING:
                return pct + size + " · " + XDl.bytes((long) j.bps) + "/s · " + j.threads + " 线程";
            case XDl.WAITING:
                return pct + "服务器限流，冷却后自动继续";
            case XDl.PAUSED:
                return "已暂停 · " + pct + size;
            case Dl.DONE:
                // Shows the total when known, else the bytes actually received.
                return "已完成 · " + XDl.bytes(j.total > 0 ? j.total : got)
                        + " · 用时 " + XDl.duration(t.elapsedMs());
            case Dl.FAILED:
                return "失败：" + (j.error == null ? "未知错误" : j.error);
            default:
                // Any state not matched above is shown as cancelled.
                return "已取消";
        }
    }
}
