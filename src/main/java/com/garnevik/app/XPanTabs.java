/*
 * Replaces the activity's current content with a two-tab screen: a rounded tab bar on top and,
 * below it, a FrameLayout that holds the activity's original first content child plus a
 * direct-download form built here. install must run after the activity has set its content view,
 * because it detaches that first child and re-parents it into the page container. Tapping a tab
 * flips the visibility of the two pages and repaints both tabs. The download form keeps its thread
 * choice in a captured array and hands the pasted text first to XDirect.startAll, then to
 * XWebPan.intercept when no direct task was added.
 */
package com.garnevik.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** 网盘 App 界面：鸽子通道 / 直连通道二合一（方框标签）。 */
public final class XPanTabs {
    private XPanTabs() {}

    /**
     * Builds and attaches the tab UI; any Throwable during setup is swallowed, so a failure here
     * never propagates to the caller.
     */
    public static void install(final Activity act) {
        if (act == null) return;
        try {
            ViewGroup host = act.findViewById(android.R.id.content);
            // Without a content child there is nothing to wrap, so calling this before
            // setContentView changes nothing.
            if (host == null || host.getChildCount() == 0) return;
            // Only the first child is kept as the first page; any further children are dropped by
            // removeAllViews below.
            final View geziPage = host.getChildAt(0);
            // The kept view must be detached before it is added to pages, since an Android View
            // can have only one parent and adding it while still attached throws.
            host.removeAllViews();

            // Density converts dp to pixels; for example, at density 3.0 the 20dp corner radius
            // becomes 60px and the 3dp padding becomes 9px, truncated by the int casts.
            float d = act.getResources().getDisplayMetrics().density;
            LinearLayout root = new LinearLayout(act);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            // 方框（胶囊）标签栏
            LinearLayout bar = new LinearLayout(act);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            GradientDrawable barBg = new GradientDrawable();
            barBg.setColor(TRACK);
            barBg.setCornerRadius(20f * d);
            bar.setBackground(barBg);
            int bp = (int) (3 * d);
            bar.setPadding(bp, bp, bp, bp);

            final TextView tabGezi = new TextView(act);
            tabGezi.setText("鸽子通道");
            tabGezi.setTextSize(13);
            tabGezi.setGravity(Gravity.CENTER);
            int ph = (int) (8 * d);
            tabGezi.setPadding(0, ph, 0, ph);
            final TextView tabDirect = new TextView(act);
            tabDirect.setText("直连通道");
            tabDirect.setTextSize(13);
            tabDirect.setGravity(Gravity.CENTER);
            tabDirect.setPadding(0, ph, 0, ph);
            // Width 0 with weight 1 on both tabs splits the bar's width evenly, whatever the text
            // lengths are.
            bar.addView(tabGezi, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            bar.addView(tabDirect, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int sm = (int) (14 * d);
            int sv = (int) (10 * d);
            barLp.setMargins(sm, sv, sm, ph);
            root.addView(bar, barLp);

            FrameLayout pages = new FrameLayout(act);
            // Height 0 with weight 1 makes the page area take all vertical space left under the
            // bar.
            root.addView(pages, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            pages.addView(geziPage, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            final ScrollView direct = buildDirect(act);
            // The direct page starts hidden so the first tab is the default, matching the initial
            // paintTab calls at the end.
            direct.setVisibility(View.GONE);
            pages.addView(direct, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            host.addView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // One listener serves both tabs and tells them apart by identity: g is true only for
            // the first tab, and every other clicked view shows the direct page.
            View.OnClickListener sel = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean g = v == tabGezi;
                    geziPage.setVisibility(g ? View.VISIBLE : View.GONE);
                    direct.setVisibility(g ? View.GONE : View.VISIBLE);
                    paintTab(tabGezi, g, 3);
                    paintTab(tabDirect, !g, 3);
                }
            };
            tabGezi.setOnClickListener(sel);
            tabDirect.setOnClickListener(sel);
            // Sets the starting look explicitly, because the TextViews have no background or
            // colour until paintTab runs.
            paintTab(tabGezi, true, 3);
            paintTab(tabDirect, false, 3);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Creates a fresh rounded drawable on every call instead of mutating a shared one, so each tab
     * owns its own background.
     */
    private static void paintTab(TextView t, boolean sel, float padDp) {
        try {
            float d = t.getResources().getDisplayMetrics().density;
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(18f * d);
            if (sel) {
                g.setColor(GREEN);
                t.setTextColor(Color.WHITE);
                t.setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                // A transparent fill lets the bar's TRACK-coloured capsule show through behind the
                // unselected tab.
                g.setColor(0x00000000);
                t.setTextColor(INK);
                t.setTypeface(null, android.graphics.Typeface.NORMAL);
            }
            t.setBackground(g);
        } catch (Throwable ignored) {
        }
    }

    // =============== 直连通道：多线程 + 下载列表 ===============
    private static ScrollView buildDirect(final Activity act) {
        // Builds the direct-link page as a scrollable column: a header with a button to the
        // download list, a hint, a multi-line input, a thread selector, a button row and a status
        // line, all wired through final locals captured by the listeners.
        float d = act.getResources().getDisplayMetrics().density;
        ScrollView sv = new ScrollView(act);
        // fillViewport stretches the column to at least the screen height when its content is
        // shorter, so the white background fills the page.
        sv.setFillViewport(true);
        sv.setBackgroundColor(Color.WHITE);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * d);
        root.setPadding(pad, (int) (18 * d), pad, (int) (24 * d));

        // 头部：标题 + 下载列表入口
        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(act);
        title.setText("直链下载");
        title.setTextSize(18);
        title.setTextColor(INK);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        head.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        final TextView dlBtn = new TextView(act);
        dlBtn.setText("下载列表");
        dlBtn.setTextSize(13);
        dlBtn.setTextColor(Color.WHITE);
        dlBtn.setGravity(Gravity.CENTER);
        int bph = (int) (14 * d);
        int bpv = (int) (8 * d);
        dlBtn.setPadding(bph, bpv, bph, bpv);
        GradientDrawable db = new GradientDrawable();
        db.setColor(GREEN);
        db.setCornerRadius(20f * d);
        dlBtn.setBackground(db);
        dlBtn.setElevation(2 * d);
        dlBtn.setOnClickListener(new View.OnClickListener() {
            // Opening the download list is left entirely to DlUi; this page keeps no task state of
            // its own.
            @Override public void onClick(View v) { DlUi.open(act); }
        });
        head.addView(dlBtn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(head);

        TextView hint = new TextView(act);
        hint.setText("粘贴 http/https 直链；蓝奏 / 光鸭 / 百度分享也能识别");
        hint.setTextSize(12);
        hint.setTextColor(0xFF6B7280);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = (int) (4 * d);
        root.addView(hint, hlp);

        final EditText input = new EditText(act);
        input.setHint("粘贴直链地址，或网盘分享链接；多条一行一个");
        input.setTextSize(14);
        input.setGravity(Gravity.TOP | Gravity.START);
        // Four minimum lines leave room for several links, one per line, as the hint asks.
        input.setMinLines(4);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        int ip = (int) (12 * d);
        input.setPadding(bph, ip, bph, ip);
        GradientDrawable ib = new GradientDrawable();
        ib.setColor(0xFFF3F4F6);
        ib.setCornerRadius(12f * d);
        input.setBackground(ib);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ilp.topMargin = bph;
        root.addView(input, ilp);

        // 线程数选择
        LinearLayout trow = new LinearLayout(act);
        trow.setOrientation(LinearLayout.HORIZONTAL);
        trow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trlp.topMargin = ip;
        root.addView(trow, trlp);
        TextView tl = new TextView(act);
        tl.setText("线程");
        tl.setTextSize(13);
        tl.setTextColor(0xFF6B7280);
        trow.addView(tl);
        // A one-element array lets the anonymous click listeners change the choice; 0 means
        // automatic, and this is the value passed to XDirect.startAll.
        final int[] threads = {0};
        final TextView[] tps = new TextView[4];
        // vals, tlab and tps are parallel by index, so index 2 is the value 8, the label for 8
        // threads and its pill.
        final int[] vals = {0, 4, 8, 16};
        String[] tlab = {"自动", "4 线程", "8 线程", "16 线程"};
        for (int i = 0; i < 4; i++) {
            // A final copy per iteration gives each listener its own value to capture.
            final int v = vals[i];
            final TextView t = pill(act, tlab[i], false);
            t.setTextSize(12);
            int tphp = (int) (9 * d);
            int tpvp = (int) (7 * d);
            t.setPadding(tphp, tpvp, tphp, tpvp);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 7dp vertical padding value is reused as the gap between pills.
            tlp.leftMargin = tpvp;
            trow.addView(t, tlp);
            tps[i] = t;
            // 自动默认选中
            if (v == 0) paintThread(t, true);
            t.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    // Stores the choice, then repaints all four pills so exactly the one whose
                    // value equals v is highlighted; tapping 8 selects index 2 and clears the
                    // others.
                    threads[0] = v;
                    for (int j = 0; j < tps.length; j++)
                        paintThread(tps[j], vals[j] == v);
                }
            });
        }

        // 按钮行：粘贴 / 清空 / 开始下载
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = ip;
        root.addView(row, rlp);

        final TextView paste = pill(act, "粘贴", false);
        final TextView clear = pill(act, "清空", false);
        final TextView go = pill(act, "开始下载", true);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // The first two buttons get right margins as spacing; with weights 1, 1 and 1.3 the start
        // button takes about 1.3/3.3, roughly 39%, of the leftover width.
        plp.rightMargin = bpv;
        row.addView(paste, plp);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        clp.rightMargin = bpv;
        row.addView(clear, clp);
        row.addView(go, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f));

        final TextView status = new TextView(act);
        status.setTextSize(12);
        status.setTextColor(0xFF6B7280);
        // Default help text; the clear handler below sets the identical string, so a change to one
        // should be made to both.
        status.setText("自动模式按文件大小选 2/4/8 线程，并记住各站点上次稳定线程数；也可手动 4/8/16。\n"
                + "16 线程可能触发部分服务器 429 限流，建议自动或 8 线程。\n"
                + "支持 Range 才多线程，不支持就单线程；进度、速度和断点恢复在「下载列表」里看。");
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = (int) (16 * d);
        root.addView(status, slp);

        paste.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    ClipboardManager cm = (ClipboardManager)
                            act.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Takes only the first clip item; coerceToText turns non-text items such as
                    // URIs into text, and the result replaces the input rather than being
                    // appended.
                    if (cm != null && cm.hasPrimaryClip()) {
                        ClipData clip = cm.getPrimaryClip();
                        if (clip != null && clip.getItemCount() != 0) {
                            CharSequence s = clip.getItemAt(0).coerceToText(act);
                            if (s != null) input.setText(s.toString());
                        }
                    }
                } catch (Throwable ignored) {}
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                input.setText("");
                // Clearing also restores the default help text, erasing any result message from a
                // previous start.
                status.setText("自动模式按文件大小选 2/4/8 线程，并记住各站点上次稳定线程数；也可手动 4/8/16。\n"
                        + "16 线程可能触发部分服务器 429 限流，建议自动或 8 线程。\n"
                        + "支持 Range 才多线程，不支持就单线程；进度、速度和断点恢复在「下载列表」里看。");
            }
        });
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Guards against a null Editable so the trim check below cannot throw.
                String text = input.getText() == null ? "" : input.getText().toString();
                if (text.trim().length() == 0) {
                    Toast.makeText(act, "先把直链或分享链接粘进来", Toast.LENGTH_SHORT).show();
                    return;
                }
                // startAll returns how many direct tasks were queued; the chosen thread count, 0
                // for automatic, is passed through unchanged.
                int a = XDirect.startAll(act, text, threads[0]);
                if (a > 0) {
                    status.setText("已加入 " + a + " 个直链任务，去「下载列表」看进度和速度。");
                } else if (XWebPan.intercept(act, text)) {
                    status.setText("已提交网盘解析，稍等；下载进度在「下载列表」里看。");
                } else {
                    status.setText("没识别到直链或支持的网盘。直链需要以 http:// 或 https:// 开头。");
                }
            }
        });
        sv.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    /** 刷新百度账号状态。secondary 可为空，是副标签（"切换 ›" / "登录 ›"）。 */
    static void refreshBaidu(Activity act, TextView sub, TextView secondary) {
        // Migration runs before the active account is read, and the global logged-in flag is the
        // fallback when no account is active. The logged-out text is amber instead of grey, and
        // any exception shows that same logged-out state. secondary may be null and is then left
        // alone.
        try {
            XBaiduAccounts.ensureMigrated(act);
            XBaiduAccounts.Account a = XBaiduAccounts.active(act);
            if (a != null) {
                sub.setText("百度网盘 · " + a.name + " · 看文件 / 切账号");
                sub.setTextColor(0xFF6B7280);
                if (secondary != null) secondary.setText("切换 ›");
            } else if (XBaidu.loggedIn()) {
                sub.setText("百度网盘 · 已登录 · 看文件 / 切账号");
                sub.setTextColor(0xFF6B7280);
                if (secondary != null) secondary.setText("切换 ›");
            } else {
                sub.setText("未登录 · 点此看文件 / 登录百度账号");
                sub.setTextColor(0xFFB45309);
                if (secondary != null) secondary.setText("登录 ›");
            }
        } catch (Throwable ignored) {
            sub.setText("未登录 · 点此看文件 / 登录百度账号");
            sub.setTextColor(0xFFB45309);
            if (secondary != null) secondary.setText("登录 ›");
        }
    }

    /**
     * Same look as paintTab when selected, but the unselected state is light grey instead of
     * transparent, because these pills sit on a white background rather than a coloured track.
     */
    private static void paintThread(TextView t, boolean sel) {
        float d = t.getResources().getDisplayMetrics().density;
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(18f * d);
        if (sel) {
            g.setColor(GREEN);
            t.setTextColor(Color.WHITE);
            t.setTypeface(null, android.graphics.Typeface.BOLD);
        } else {
            g.setColor(0xFFF3F4F6);
            t.setTextColor(INK);
            t.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
        t.setBackground(g);
    }

    /**
     * Primary pills are green with bold white text; others are grey with the default typeface,
     * which paintThread later overrides for the thread pills.
     */
    private static TextView pill(Activity act, String text, boolean primary) {
        float d = act.getResources().getDisplayMetrics().density;
        TextView t = new TextView(act);
        t.setText(text);
        t.setTextSize(14);
        t.setGravity(Gravity.CENTER);
        int ph = (int) (11 * d);
        t.setPadding(0, ph, 0, ph);
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(22f * d);
        if (primary) {
            g.setColor(GREEN);
            t.setTextColor(Color.WHITE);
            t.setTypeface(null, android.graphics.Typeface.BOLD);
        } else {
            g.setColor(0xFFF3F4F6);
            t.setTextColor(INK);
        }
        t.setBackground(g);
        return t;
    }

    /**
     * Shared palette: GREEN marks selected or primary controls, INK is the normal text colour and
     * TRACK is the tab bar capsule.
     */
    private static final int GREEN = 0xFF1F7A4C;
    private static final int INK = 0xFF374151;
    private static final int TRACK = 0xFFE7F0EA;
}
