/*
 * Builds a three-card cloud-drive screen: a share link and pickup code come in, folders are
 * browsed, and files are played or downloaded. Parse, folder and link fetches run on worker
 * threads, which post their results back through the main-thread handler. Only that posted code
 * updates the views, the breadcrumb stack, the session and the busy flag. Downloads go into a
 * newest-first task list. While the screen is shown, a self-rescheduling main-thread loop samples
 * the running jobs every second and rebuilds the list. onShow starts that loop and onHide stops
 * it.
 */
package com.garnevik.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 网盘直连。内容区是三张卡：粘贴分享链接 / 目录浏览 / 下载列表。
 */
final class PanScreen implements Screen {
    /**
     * Every widget, dimension, toast, clipboard read and activity start goes through this host,
     * and it also serves as the Context for new views and intents.
     */
    private final MainActivity host;
    /**
     * Bound to the main looper, so a Runnable that a worker thread posts here runs on the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Cached after the first build, so view() returns the same tree on every later call and the
     * cards are built only once.
     */
    private View root;
    private ScrollView scroll;

    // 链接卡
    private EditText linkField, codeField;
    private TextView hintText;

    // 目录卡
    private LinearLayout dirCard, crumbRow, dirBox;

    // 会话：当前会话、面包屑、忙碌和轮询标记
    private PanApi.Session session;
    /**
     * The breadcrumb path, root first. After a successful parse it holds exactly one entry, the
     * root with fid "0". The last entry is always the folder whose listing is on screen.
     */
    private final ArrayList<String[]> stack = new ArrayList<String[]>(); // [fid, name]
    /**
     * The newest task sits at index 0, because enqueue inserts at the front. An empty list hides
     * the download card.
     */
    private final ArrayList<Task> tasks = new ArrayList<Task>();
    /**
     * working is true while a parse or folder fetch runs, and doParse, enter and backTo return
     * early while it is set, so only one such fetch is in flight. polling tells pollTask whether
     * to schedule itself again.
     */
    private boolean working, polling;

    /**
     * The subfolder name under DCIM that holds picture and media downloads. The same name appears
     * in hints and job rows.
     */
    private static final String GALLERY = "灵析助手";

    // ================= 会话状态 =================

    /** 下载列表里的一条任务。 */
    private static final class Task {
        final Dl.Job dl;
        final String name, file;
        final boolean media;
        Task(Dl.Job dl) { this.dl = dl; this.name = dl.name; this.file = dl.file; this.media = dl.media; }
        boolean running() { return dl.running(); }
    }

    PanScreen(MainActivity host) { this.host = host; }

    /**
     * The cards are added in a fixed order: link, directory, downloads. The last two start hidden
     * and become visible when there is something to show.
     */
    @Override public View view() {
        if (root != null) return root;

        LinearLayout col = host.col();
        col.setPadding(host.dp(16), host.dp(20), host.dp(16), host.dp(32));
        col.addView(buildLinkCard(), host.wide(0, 0));
        col.addView(buildDirCard(), host.wide(16, 0));
        col.addView(buildJobsCard(), host.wide(16, 0));

        // fillViewport stretches the column to at least the viewport height. The ScrollView is
        // kept in a field so scrollToJobs can scroll it later.
        scroll = new ScrollView(host);
        scroll.setBackground(null);
        scroll.setFillViewport(true);
        scroll.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root = scroll;
        return root;
    }

    // ================= 链接卡 =================

    private View buildLinkCard() {
        LinearLayout c = host.card(16);
        c.setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16));

        c.addView(sectionTitle("网盘分享链接"));

        TextView tip = host.bodyText("复制分享链接后点「粘贴」，链接和提取码会自动填好，再点「解析」。\n整段分享文案直接粘也行。\n整个过程 App 直接连网盘，登录状态也只留在本机。");
        tip.setTextColor(MainActivity.skin(0xFF55678A));
        c.addView(tip, host.wrap(8));

        linkField = host.field("粘贴分享链接，整段分享文案也行");
        c.addView(linkField, host.wide(16, 0));
        codeField = host.field("提取码（没有就留空，文案里有会自动填）");
        c.addView(codeField, host.wide(8, 0));

        LinearLayout actions = host.row();
        TextView pasteBtn = host.chipButton("粘贴", 0xFF1D4ED8, 0x142563EB, 0x262563EB);
        pasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fillFromClipboard(true); }
        });
        actions.addView(pasteBtn, host.wrap(0));

        // parseBtn and loginBtn are fields declared at the bottom of the class.
        parseBtn = host.gradientButton("解析");
        parseBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doParse(); }
        });
        // Width 0 with weight 1 lets the parse button take all the row width the two chip buttons
        // leave over.
        LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(0, host.dp(44), 1f);
        lpp.leftMargin = host.dp(8);
        actions.addView(parseBtn, lpp);

        loginBtn = host.chipButton("登录网盘", 0xFF1D4ED8, 0x142563EB, 0x262563EB);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openLogin(); }
        });
        // Returning true consumes the long press, so the ordinary click handler (openLogin) does
        // not also fire.
        loginBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { clearLogin(); return true; }
        });
        LinearLayout.LayoutParams lsp = host.wrap(0);
        lsp.leftMargin = host.dp(8);
        actions.addView(loginBtn, lsp);
        c.addView(actions, host.wide(16, 0));

        // A single status line. setHint rewrites it in the normal colour and fail rewrites it in
        // the error colour.
        hintText = host.bodyText("");
        hintText.setTextSize(13);
        hintText.setTextColor(MainActivity.skin(0xFF55678A));
        c.addView(hintText, host.wrap(12));
        return c;
    }

    // ================= 目录卡 =================

    private View buildDirCard() {
        // Stays GONE until renderDir runs for the first time.
        dirCard = host.card(16);
        dirCard.setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16));
        dirCard.setVisibility(View.GONE);

        crumbRow = host.row();
        dirCard.addView(crumbRow);

        dirBox = host.col();
        dirCard.addView(dirBox, host.wide(12, 0));
        return dirCard;
    }

    // ================= 下载列表卡 =================

    private View buildJobsCard() {
        // Stays GONE until renderJobs finds at least one task.
        jobsCard = host.card(16);
        jobsCard.setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16));
        jobsCard.setVisibility(View.GONE);
        jobsCard.addView(sectionTitle("下载"));

        jobsBox = host.col();
        jobsCard.addView(jobsBox, host.wide(12, 0));
        return jobsCard;
    }

    /**
     * Returns a row with a narrow 3 by 14 unit gradient bar, followed by the title text 8 units to
     * its right.
     */
    private View sectionTitle(String text) {
        LinearLayout row = host.row();
        View bar = new View(host);
        bar.setBackground(host.gradTB(0xFF1E3FBF, 0xFF2F7BF6, 2));
        row.addView(bar, new LinearLayout.LayoutParams(host.dp(3), host.dp(14)));
        TextView t = host.titleText(text);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.leftMargin = host.dp(8);
        row.addView(t, tp);
        return row;
    }

    // ================= 粘贴 / 解析 =================

    private void fillFromClipboard(boolean toastIfEmpty) {
        // Returns early before the link card is built, since the fields would still be null.
        if (linkField == null) return;
        String clip = host.clipboardText();
        // A null or blank clipboard leaves both fields untouched.
        if (clip == null || clip.trim().isEmpty()) {
            if (toastIfEmpty) host.toast("剪贴板是空的");
            return;
        }
        String link = PanApi.pickLink(clip);
        if (link == null) {
            if (toastIfEmpty) host.toastLong("剪贴板里没有找到链接。\n先把分享链接复制下来再点「粘贴」。");
            return;
        }
        // 整段文案里常带着提取码，顺手填好
        String[] lc = PanApi.splitPwd(link);
        // splitPwd returns a pair: the link with any code part removed, and the code or null. When
        // the link itself has no code, pickCode scans the whole clipboard text instead.
        String cleanLink = lc[0], code = lc[1];
        // The old field text is read before it is overwritten, so the code below can tell whether
        // a different link was pasted.
        String before = linkField.getText().toString().trim();
        linkField.setText(cleanLink);
        linkField.setSelection(cleanLink.length());
        if (code == null) code = PanApi.pickCode(clip);
        // A found code always fills the field. If no code is found, the field is cleared only when
        // the link changed. Re-pasting the same link keeps a code the user typed by hand.
        if (code != null) {
            codeField.setText(code);
        } else if (!cleanLink.equals(before)) {
            codeField.setText("");
        }
        // 即刻告诉用户该怎么走：认得的平台写明名字，不认得的当场说清楚
        String fam = PanApi.platformOf(cleanLink);
        // A recognised platform shows its name, and an unrecognised one may still be named by
        // knownUnsupported. If both give null, the hint falls back to a generic word.
        String name = (fam == null)
                ? PanApi.knownUnsupported(cleanLink)
                : PanApi.platformName(fam);
        if (name == null) name = "链接";
        setHint("已认出来：" + name + (code != null ? "，提取码也一起填好了" : "")
                + "。点「解析」看看。");
        if (toastIfEmpty) {
            host.toast(code != null ? "链接和提取码都填好了" : "链接填好了");
        }
    }

    /**
     * Extracts and cleans the link, checks the platform, picks the code, then opens the share and
     * lists its root on a worker thread.
     */
    private void doParse() {
        if (working) return;
        String raw = linkField.getText().toString().trim();
        if (raw.isEmpty()) { host.toast("先把分享链接粘进来"); return; }

        // raw may be a whole share message. If pickLink finds no link, raw is used as it stands so
        // that platformOf still gets to judge it.
        String link = PanApi.pickLink(raw);
        String code = null;
        if (link != null) {
            String[] lc = PanApi.splitPwd(link);
            code = lc[1];
            // The link is replaced by its cleaned form only when a code was split off; otherwise
            // it keeps the pickLink result.
            if (code != null) link = lc[0];
        } else {
            link = raw;
        }
        // Writes the cleaned link and the extracted code back, so the fields show exactly what
        // gets parsed.
        if (code != null) {
            linkField.setText(link);
            linkField.setSelection(link.length());
            codeField.setText(code);
        }

        // Both rejection paths show a long toast and return before any network call or busy state.
        String family = PanApi.platformOf(link);
        if (family == null) {
            // 不是认得的链接：写明白它认得哪些、告诉用户这条该怎么弄
            host.toastLong(PanApi.unknownMessage(raw));
            return;
        }
        if (!PanApi.supported(family)) {
            host.toastLong(PanApi.platformName(family)
                    + "还在做，先用夸克、UC、蓝奏云、123 云盘、光鸭云盘、迅雷云盘、百度网盘");
            return;
        }

        // A code typed into the field wins. Only a blank field falls back to scanning the raw
        // text.
        String cpwd = codeField.getText().toString().trim();
        if (cpwd.isEmpty()) {
            String auto = PanApi.pickCode(raw);
            if (auto != null) { codeField.setText(auto); cpwd = auto; }
        }
        // Copied into final locals so that the anonymous Runnable can capture them.
        final String url = link;
        final String pwd = cpwd;

        // Both flags are set before the thread starts. The success path and the failure path each
        // post a Runnable that clears both.
        working = true;
        host.busy(true);
        setHint("正在打开分享…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // 有账号登录态就一起带上
                    PanApi.Session sess = PanApi.open(url, pwd, webCookies(family));
                    // 有登录态时顺手认一下人，让用户知道这次是用的谁的号
                    final String who = sess.loggedIn && "quark".equals(family)
                            ? PanApi.quarkWho(sess.loginCookies)
                            : sess.loggedIn && "xunlei".equals(family)
                            ? PanApi.xunleiName(sess.loginCookies)
                            : sess.loggedIn && "baidu".equals(family)
                            ? PanApi.baiduWho(sess.loginCookies) : null;
                    // The root listing is requested with fid "0", and that same id becomes the
                    // first breadcrumb entry.
                    final List<PanApi.Node> roots = PanApi.list(sess, "0");
                    // session and stack are replaced only here, on success. A failed parse leaves
                    // the previous session and breadcrumb in place.
                    ui.post(new Runnable() { public void run() {
                        working = false;
                        host.busy(false);
                        session = sess;
                        stack.clear();
                        stack.add(new String[]{"0", sess.rootName()});
                        renderDir(roots);
                        setHint("已打开「" + sess.rootName() + "」" + whoText(family, sess, who) + "，共 " + roots.size() + " 项。");
                    }});
                } catch (final Throwable e) {
                    // Clears both flags before reporting, so the parse button works again after an
                    // error.
                    ui.post(new Runnable() { public void run() { working = false; host.busy(false); fail(e); } });
                }
            }
        }, "pan-parse").start();
    }

    // ================= 目录浏览 =================

    private void enter(final PanApi.Node dir) {
        // Ignored while another fetch runs or before any share has been opened. Unlike doParse,
        // this does not switch host.busy.
        if (working || session == null) return;
        working = true;
        setHint("正在打开「" + dir.name + "」…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // session is read on the worker thread. The listing is keyed by the folder's
                    // fid.
                    final List<PanApi.Node> kids = PanApi.list(session, dir.fid);
                    ui.post(new Runnable() { public void run() {
                        working = false;
                        // An empty folder is not pushed onto the stack, so the screen keeps
                        // showing the parent's listing and breadcrumb.
                        if (kids.isEmpty()) {
                            host.toast("这个文件夹是空的");
                            setHint("「" + dir.name + "」里没有东西。");
                            return;
                        }
                        // Pushed only after a non-empty listing comes back, which keeps the last
                        // stack entry matching the rows on screen.
                        stack.add(new String[]{dir.fid, dir.name});
                        renderDir(kids);
                        setHint("「" + dir.name + "」里 " + kids.size() + " 项。");
                    }});
                } catch (final Throwable e) {
                    ui.post(new Runnable() { public void run() { working = false; fail(e); } });
                }
            }
        }, "pan-dir").start();
    }

    /**
     * idx must lie below the last index. Tapping the current crumb, an out-of-range value, or a tap
     * while another fetch runs is ignored. The stack is trimmed to idx + 1 entries once the listing
     * has come back, so a failed fetch leaves the breadcrumb on the folder still shown.
     */
    private void backTo(final int idx) {
        if (working || session == null || idx < 0 || idx >= stack.size() - 1) return;
        // The target entry is captured on the main thread, and its fid in slot 0 is what gets
        // listed.
        final String[] top = stack.get(idx);
        working = true;
        setHint("正在返回…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<PanApi.Node> kids = PanApi.list(session, top[0]);
                    ui.post(new Runnable() { public void run() {
                        working = false;
                        while (stack.size() > idx + 1) stack.remove(stack.size() - 1);
                        renderDir(kids);
                        // After the trim, the last entry is the one at idx, and its name goes into
                        // the hint.
                        setHint("回到「" + stack.get(stack.size() - 1)[1] + "」。");
                    }});
                } catch (final Throwable e) {
                    ui.post(new Runnable() { public void run() { working = false; fail(e); } });
                }
            }
        }, "pan-back").start();
    }

    /**
     * Rebuilds the breadcrumb from stack and the rows from kids. Callers update stack first, so
     * the crumbs and the rows always describe the same folder.
     */
    private void renderDir(List<PanApi.Node> kids) {
        dirCard.setVisibility(View.VISIBLE);

        crumbRow.removeAllViews();
        // Each crumb except the last calls backTo with its own index. For example, with stack
        // [root, A, B], tapping "root" calls backTo(0) and tapping "A" calls backTo(1).
        for (int i = 0; i < stack.size(); i++) {
            final int level = i;
            boolean last = (i == stack.size() - 1);
            if (i > 0) {
                TextView sep = host.bodyText("›");
                sep.setTextColor(MainActivity.skin(0xFF8494AD));
                crumbRow.addView(sep, host.wrap(0));
            }
            // Earlier crumbs get a trailing space so that the next "›" separator does not touch
            // them.
            TextView crumb = host.bodyText(last ? stack.get(i)[1] : stack.get(i)[1] + " ");
            crumb.setTextSize(13);
            crumb.setSingleLine(true);
            crumb.setEllipsize(TextUtils.TruncateAt.END);
            crumb.setTextColor(last ? MainActivity.skin(0xFF14213A) : MainActivity.skin(0xFF1D4ED8));
            if (!last) {
                crumb.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { backTo(level); }
                });
            }
            // The last crumb gets width 0 and weight 1, so it fills the rest of the row and is the
            // one ellipsized when names are long. Earlier crumbs keep their full width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    last ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, last ? 1 : 0);
            crumbRow.addView(crumb, lp);
        }

        dirBox.removeAllViews();
        for (int i = 0; i < kids.size(); i++) {
            dirBox.addView(nodeRow(kids.get(i)), host.wide(12, 0));
        }
    }

    /**
     * Builds one row with a type badge, the name and meta text, and the actions. A folder gets
     * "enter". An audio or video file gets play plus save. Any other file gets save only.
     */
    private View nodeRow(final PanApi.Node n) {
        LinearLayout row = host.row();

        // 左侧类型徽章
        TextView badge = new TextView(host);
        // Folders get a fixed glyph. Files get the extension that extOf returns.
        badge.setText(n.dir ? "夹" : extOf(n.name));
        badge.setTextSize(11.5f);
        badge.setGravity(Gravity.CENTER);
        badge.setSingleLine(true);
        badge.setMaxLines(1);
        if (n.dir) {
            badge.setTextColor(MainActivity.skin(0xFF1D4ED8));
            badge.setBackground(host.solid(MainActivity.skin(0x142563EB), 10));
        } else if (n.audioVideo()) {
            badge.setTextColor(0xFFFFFFFF);
            badge.setBackground(host.gradLR(0xFF1E3FBF, 0xFF2F7BF6, 10));
        } else {
            badge.setTextColor(MainActivity.skin(0xFF55678A));
            badge.setBackground(host.solid(MainActivity.skin(0xFFEDF3FC), 10));
        }
        row.addView(badge, new LinearLayout.LayoutParams(host.dp(38), host.dp(38)));

        // 中间文字
        LinearLayout mid = host.col();
        // A null or empty name shows a placeholder instead of a blank line.
        TextView nm = host.bodyText(n.name == null || n.name.isEmpty() ? "(没名字)" : n.name);
        nm.setMaxLines(2);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(nm);
        TextView sub = host.bodyText(metaOf(n));
        sub.setTextSize(11.5f);
        sub.setTextColor(MainActivity.skin(0xFF8494AD));
        mid.addView(sub, host.wrap(2));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        mp.leftMargin = host.dp(12);
        row.addView(mid, mp);

        // 右侧动作
        if (n.dir) {
            TextView go = host.chipButton("进入", 0xFF1D4ED8, 0x142563EB, 0x262563EB);
            go.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { enter(n); }
            });
            row.addView(go);
        } else {
            LinearLayout acts = host.row();
            if (n.audioVideo()) {
                TextView play = host.chipButton("播放", 0xFF1D4ED8, 0x142563EB, 0x262563EB);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { play(n); }
                });
                acts.addView(play);
            }
            TextView save = host.chipButton("存到手机", 0xFFFFFFFF, 0xFF2F7BF6, 0xFF2F7BF6);
            save.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { save(n); }
            });
            LinearLayout.LayoutParams sp = host.wrap(0);
            // The gap is added only when a play button sits before the save button.
            if (n.audioVideo()) sp.leftMargin = host.dp(8);
            acts.addView(save, sp);
            row.addView(acts);
        }
        return row;
    }

    /**
     * Lowercases the text after the last dot and caps it at 4 characters. For example, "Movie.MKV"
     * gives "mkv" and "x.jpeg2000" gives "jpeg". A null name, a name with no dot, or a name ending
     * in a dot gives the placeholder.
     */
    private static String extOf(String name) {
        if (name == null) return "文";
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "文";
        String ext = name.substring(dot + 1).toLowerCase(java.util.Locale.US);
        return ext.length() > 4 ? ext.substring(0, 4) : ext;
    }

    /**
     * The size is appended only when it is positive. The kind check favours audio/video over
     * picture.
     */
    private static String metaOf(PanApi.Node n) {
        if (n.dir) return "文件夹 · 点「进入」看看里面";
        String kind = n.audioVideo() ? "视频 / 音频" : n.picture() ? "图片" : "文件";
        return kind + (n.size > 0 ? " · " + bytes(n.size) : "");
    }

    // ================= 播放 / 存到手机 =================

    /** 拿到直链后的回调。 */
    private interface LinkUser { void use(String url, String cookies); }

    /**
     * Resolves a direct address on a worker thread, then calls user.use on the main thread. It
     * neither checks nor sets working, so it can overlap a folder fetch.
     */
    private void withLink(final PanApi.Node n, final LinkUser user) {
        if (session == null) { host.toast("先解析一个分享链接"); return; }
        setHint("正在取「" + n.name + "」的地址…");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final String url = PanApi.direct(session, n);
                    // The session's one-time note is read and cleared in the same step, so each
                    // note is shown once, before user.use runs.
                    final String note = session.note;
                    session.note = null;
                    // The cookie header is computed for the resolved url, off the main thread,
                    // together with the url itself.
                    final String cookies = PanApi.cookieHeader(session, url);
                    ui.post(new Runnable() { public void run() {
                        if (note != null && !note.isEmpty()) host.toastLong(note);
                        user.use(url, cookies);
                    }});
                } catch (final Throwable e) {
                    ui.post(new Runnable() { public void run() { fail(e); } });
                }
            }
        }, "pan-link").start();
    }

    private void play(final PanApi.Node n) {
        // Referer 取分享域名根
        final String referer = session.origin + "/";
        withLink(n, new LinkUser() {
            public void use(String url, String cookies) {
                setHint("正在打开播放器…");
                PlayerActivity.start(host, n.name, url, referer, cookies,
                        session.dlUa != null ? session.dlUa : session.ua);
            }
        });
    }

    private void save(final PanApi.Node n) {
        // The link is fetched only after the write permission callback runs, so a denied
        // permission starts no network work.
        host.withWritePermission(new Runnable() {
            @Override public void run() {
                withLink(n, new LinkUser() {
                    public void use(String url, String cookies) { enqueue(n, url, cookies); }
                });
            }
        });
    }

    /**
     * Runs on the main thread from withLink. It starts the service, starts the job, inserts the
     * task, shows and re-renders the card, then scrolls. Any throw goes to fail. A throw before
     * tasks.add leaves the list unchanged.
     */
    private void enqueue(PanApi.Node n, String url, String cookies) {
        try {
            String fileName = uniqueName(n);
            // Pictures, audio and video count as gallery items. This flag picks the destination
            // folder, the hint text and the job's media flag.
            boolean gallery = n.audioVideo() || n.picture();
            String referer = session.origin + "/";
            // 先拉起下载服务再开任务；出错只提示，别让整个 App 死掉
            DlService.start(host);
            Dl.Job job = Dl.start(host, url, n.name, fileName, cookies, referer,
                    session.dlUa != null ? session.dlUa : session.ua, gallery, mimeOf(fileName));
            tasks.add(0, new Task(job));
            jobsCard.setVisibility(View.VISIBLE);
            renderJobs();
            setHint(gallery
                    ? "已开始下载，下完在相册「" + GALLERY + "」里。进度见下面。"
                    : "已开始下载，下完在手机的「下载」目录里。进度见下面。");
            scrollToJobs();
        } catch (Throwable e) {
            fail(e);
        }
    }

    /**
     * Slashes and backslashes become "_" so that the name stays one path segment. On a clash it
     * tries "a(1).mp4", then "a(2).mp4", and so on up to 999, and after that appends the current
     * millis. Because dot > 0, ".env" has no extension and becomes ".env(1)". Existence is checked
     * only at this moment.
     */
    private String uniqueName(PanApi.Node n) {
        String base = (n.name == null || n.name.trim().isEmpty()) ? "网盘文件" : n.name.trim();
        base = base.replace('/', '_').replace('\\', '_');
        File dir = destDir(n.audioVideo() || n.picture());
        if (!new File(dir, base).exists()) return base;
        int dot = base.lastIndexOf('.');
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String ext = dot > 0 ? base.substring(dot) : "";
        for (int i = 1; i < 1000; i++) {
            String cand = stem + "(" + i + ")" + ext;
            if (!new File(dir, cand).exists()) return cand;
        }
        return stem + "(" + System.currentTimeMillis() + ")" + ext;
    }

    /**
     * Posted so that it runs after layout has given jobsCard its final top. The target sits 16
     * units above the card and is clamped at 0.
     */
    private void scrollToJobs() {
        if (scroll == null || jobsCard == null) return;
        scroll.post(new Runnable() {
            @Override public void run() {
                scroll.smoothScrollTo(0, Math.max(0, jobsCard.getTop() - host.dp(16)));
            }
        });
    }

    // ================= 下载进度 =================

    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            if (!polling) return;
            // With no tasks the loop keeps ticking but does no sampling or rendering.
            if (!tasks.isEmpty()) poll();
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Only running jobs are sampled, but the whole list is rebuilt each tick so that finished jobs
     * switch to their final row.
     */
    private void poll() {
        if (tasks.isEmpty()) return;
        for (int i = 0; i < tasks.size(); i++) {
            Dl.Job j = tasks.get(i).dl;
            if (j.running()) Dl.sample(j);
        }
        renderJobs();
    }

    private void renderJobs() {
        // jobsBox is null until view() has built the card.
        if (jobsBox == null) return;
        jobsBox.removeAllViews();
        if (tasks.isEmpty()) { jobsCard.setVisibility(View.GONE); return; }
        jobsCard.setVisibility(View.VISIBLE);
        for (int i = 0; i < tasks.size(); i++) {
            // The first row gets a 12-unit top gap and the rest get 8.
            jobsBox.addView(jobRow(tasks.get(i)), host.wide(i == 0 ? 12 : 8, 0));
        }
    }

    private View jobRow(final Task t) {
        LinearLayout col = host.col();

        TextView title = host.bodyText(t.name);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(title);

        ProgressBar bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        // The progress uses a 0..1000 scale for finer steps. For example, 250 MB of 1000 MB gives
        // 250, and Math.min caps any overshoot at 1000.
        bar.setMax(1000);
        int state = t.dl.state;
        if (state == Dl.DONE) bar.setProgress(1000);
        else if (state == Dl.FAILED || state == Dl.CANCELLED) bar.setProgress(0);
        else if (t.dl.total > 0) bar.setProgress((int) Math.min(1000L, t.dl.done() * 1000L / t.dl.total));
        else bar.setIndeterminate(true);
        // Tinting is wrapped so that a failure there leaves the default bar colour and the row
        // still builds.
        try {
            bar.setProgressTintList(ColorStateList.valueOf(
                    state == Dl.FAILED ? MainActivity.sem(0xFFD92D3F) : 0xFF2F7BF6));
        } catch (Throwable ignored) {
        }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(5));
        bp.topMargin = host.dp(8);
        col.addView(bar, bp);

        LinearLayout bot = host.row();
        TextView meta = host.bodyText(jobMeta(t));
        meta.setTextSize(11.5f);
        // The error colour is used for failed jobs, the accent colour for running ones, and the
        // success colour for every other state, cancelled included.
        meta.setTextColor(state == Dl.FAILED ? MainActivity.sem(0xFFD92D3F)
                : t.running() ? MainActivity.skin(0xFF1D4ED8) : MainActivity.sem(0xFF0E9F6E));
        bot.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // A finished row offers remove, plus open when the job is done. A running row offers only
        // cancel.
        if (!t.running()) {
            if (state == Dl.DONE) {
                TextView open = host.chipButton("打开", 0xFF1D4ED8, 0x142563EB, 0x262563EB);
                open.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { openTask(t); }
                });
                bot.addView(open);
            }
            TextView rm = host.chipButton("移除", 0xFF55678A, 0x142563EB, 0x1414213A);
            rm.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dropTask(t); }
            });
            LinearLayout.LayoutParams rp = host.wrap(0);
            rp.leftMargin = host.dp(8);
            bot.addView(rm, rp);
        } else {
            TextView cancel = host.chipButton("取消", 0xFF55678A, 0x142563EB, 0x1414213A);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { cancelTask(t); }
            });
            bot.addView(cancel);
        }
        col.addView(bot, host.wrap(8));
        return col;
    }

    /**
     * Example: done 52428800 of 104857600, bps 2097152, threads 4 gives "50%  ·  50.0 MB / 100.0
     * MB  ·  2.0 MB/s" followed by the thread count. Speed is left out when it is 0, and the
     * thread count when there is one thread or fewer.
     */
    private String jobMeta(Task t) {
        Dl.Job j = t.dl;
        if (j.state == Dl.DONE) {
            return "已完成" + (j.total > 0 ? " · " + bytes(j.total) : "")
                    + (t.media ? " · 在相册「" + GALLERY + "」" : " · 在「下载」目录");
        }
        if (j.state == Dl.FAILED) {
            // A null or empty error falls back to a default message.
            return "没下下来：" + (j.error != null && !j.error.isEmpty() ? j.error : "网络中断了");
        }
        if (j.state == Dl.CANCELLED) return "已取消";
        String s;
        if (j.total > 0) {
            double pc = j.done() * 100.0 / j.total;
            s = String.format(java.util.Locale.US, "%.0f%%  ·  %s / %s", pc, bytes(j.done()), bytes(j.total));
        } else {
            s = "正在接收  " + bytes(j.done());
        }
        if (j.bps > 0) s += "  ·  " + rate(j.bps);
        if (j.threads > 1) s += "  ·  " + j.threads + " 线程";
        return s;
    }

    /**
     * Speeds of 1 MiB/s or more show one decimal in MB/s. Anything lower shows whole KB/s, so
     * 512000 gives "500 KB/s".
     */
    private static String rate(double bps) {
        if (bps >= 1024.0 * 1024.0) return String.format(java.util.Locale.US, "%.1f MB/s", bps / (1024.0 * 1024.0));
        return String.format(java.util.Locale.US, "%.0f KB/s", bps / 1024.0);
    }

    /**
     * Cancels the job if it is still running and drops the row. Unlike dropTask, it does not call
     * Dl.forget.
     */
    private void cancelTask(Task t) {
        if (t.running()) t.dl.cancel();
        tasks.remove(t);
        renderJobs();
        host.toast("已取消，下了一半的文件不会留下");
    }

    /**
     * Cancels the job if it is still running, calls Dl.forget on it, then removes the row and
     * re-renders.
     */
    private void dropTask(Task t) {
        if (t.running()) t.dl.cancel();
        Dl.forget(t.dl);
        tasks.remove(t);
        renderJobs();
    }

    private void openTask(Task t) {
        if (t.file == null || t.file.isEmpty()) { host.toast("这条没记下文件名，找不到了"); return; }
        String where = t.media ? "相册「" + GALLERY + "」" : "「下载」目录";
        // 任务带着 Uri 就直接用它开，否则按文件名找
        Uri uri = t.dl.uri;
        if (uri == null) {
            if (!new File(destDir(t.media), t.file).exists()) {
                host.toastLong("文件不在了，可能被清理掉了。它在" + where + "里，叫「" + t.file + "」");
                return;
            }
            uri = OpenProvider.uriFor(t.file, t.media);
        }
        // 先按后缀猜；猜不出或没人认，就退到 */*
        String mime = mimeOf(t.file);
        if (tryView(uri, mime)) return;
        String guessed = Mime.fallbackOf(t.file);
        if (guessed != null && tryView(uri, guessed)) return;
        if (!"*/*".equals(mime) && tryView(uri, "*/*")) return;
        host.toastLong("这台手机没有能打开它的程序。文件在" + where + "里，叫「" + t.file + "」");
    }

    /**
     * NEW_TASK plus a read grant lets the viewer open the content Uri. Any throwable, such as no
     * matching activity, returns false so the caller can try the next type.
     */
    private boolean tryView(Uri uri, String type) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, type);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            host.startActivity(i);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Gallery files go to DCIM/GALLERY and all others to the public Downloads folder. uniqueName
     * and openTask both rely on this same rule to find files.
     */
    private static File destDir(boolean gallery) {
        File pub = Environment.getExternalStoragePublicDirectory(
                gallery ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_DOWNLOADS);
        return gallery ? new File(pub, GALLERY) : pub;
    }

    private static String mimeOf(String name) {
        return Mime.of(name);
    }

    // ================= 登录 =================

    private void openLogin() {
        // 分享链接是哪家就登哪家；认不出来或还不支持就登夸克
        String link = linkField.getText().toString().trim();
        // 整段文案里先扒出链接，再认家族
        String pulled = PanApi.pickLink(link);
        // If the field holds a whole share message, the extracted link replaces it. Otherwise the
        // trimmed text is used as it stands.
        if (pulled != null) link = pulled;
        String family = PanApi.platformOf(link);
        // A link that is unrecognised, unsupported or empty falls back to the "quark" login.
        if (family == null || !PanApi.supported(family)) {
            family = "quark";
        }
        // 登之前先清这家的登录态
        PanApi.clearLoginCookies(family);
        // Passes both the chosen family and the link text on to the login activity.
        PanLoginActivity.start(host, family, link);
        setHint("登录页里登完会自动回到这里，然后直接点「解析」就行。");
    }

    /** 长按「登录网盘」：清掉各家网盘的登录态，回到访客身份。 */
    private void clearLogin() {
        // Clears web cookies for seven fixed family keys and passes null to host.xlSaveCredential,
        // the store that webCookies reads for xunlei through host.xlCredential. Any throw shows
        // the failure toast instead of the success messages.
        try {
            PanApi.clearWebCookies("quark");
            PanApi.clearWebCookies("uc");
            PanApi.clearWebCookies("123");
            PanApi.clearWebCookies("lanzou");
            PanApi.clearWebCookies("guangya");
            PanApi.clearWebCookies("xunlei");
            PanApi.clearWebCookies("baidu");
            host.xlSaveCredential(null);
            host.toast("已清除登录状态，现在按访客身份解析");
            setHint("登录状态已经清掉了。点「登录网盘」可以换个账号登。");
        } catch (Throwable e) {
            host.toast("没清掉，稍后再试");
        }
    }

    /** 解析结果里附带的身份说明：访客、已登录是谁，或登录态可能过期。 */
    private static String whoText(String family, PanApi.Session s, String who) {
        boolean quark = "quark".equals(family);
        boolean xunlei = "xunlei".equals(family);
        boolean baidu = "baidu".equals(family);
        // There are three cases: guest, with family-specific advice; logged in with a resolved
        // name; logged in without one. doParse resolves a name only for quark, xunlei and baidu,
        // so any other logged-in family always gets the generic text.
        if (!s.loggedIn) return quark
                ? "（访客身份 —— 大文件要登录才取得到，点「登录网盘」）"
                : xunlei
                ? "（访客身份 —— 迅雷的分享要登录才能取直链，点「登录网盘」）"
                : baidu
                ? "（访客身份 —— 百度要「转存到网盘」再下载，得登录才行，点「登录网盘」）"
                : "（访客身份）";
        if (who != null) return "（已登录：" + who + "）";
        return quark ? "（登录态没验上，可能过期了 —— 点「登录网盘」重登一次）"
                : xunlei ? "（迅雷登录态可能过期了 —— 点「登录网盘」重登一次）"
                : baidu ? "（百度登录态可能过期了 —— 点「登录网盘」重登一次）"
                : "（已带上登录状态）";
    }

    /** 取出这家网盘该带上的登录 cookie */
    private String webCookies(String family) {
        // 迅雷登录态不在 WebView 里：读我们自存的那份
        if ("xunlei".equals(family)) return host.xlCredential();
        // 百度 cookie 散在几个域，还常重名：按名字合并去重
        boolean baidu = "baidu".equals(family);
        // The map exists only for baidu, and a non-null map switches the loop into merge mode.
        // Insertion order is kept, and the first host that sets a name wins. If two hosts both
        // carry a cookie with the same name, only the first one's pair is kept.
        java.util.LinkedHashMap<String,String> seen =
                baidu ? new java.util.LinkedHashMap<String,String>() : null;
        StringBuilder sb = new StringBuilder();
        try {
            CookieManager cm = CookieManager.getInstance();
            String[] hosts = PanApi.cookieHosts(family);
            ArrayList<String> all = new ArrayList<String>();
            // Login hosts are appended after the regular cookie hosts, so on a name clash the
            // cookie-host value wins.
            if (hosts != null) for (int i = 0; i < hosts.length; i++) all.add(hosts[i]);
            if (baidu) { // 百度再加上登录主域
                String[] lh = PanApi.loginHosts(family);
                if (lh != null) for (int i = 0; i < lh.length; i++) all.add(lh[i]);
            }
            for (int i = 0; i < all.size(); i++) {
                String c = cm.getCookie(all.get(i));
                if (c == null || c.trim().isEmpty()) continue;
                if (seen != null) {
                    String[] parts = c.split(";");
                    for (int j = 0; j < parts.length; j++) {
                        String kv = parts[j].trim();
                        int eq = kv.indexOf('=');
                        // Parts with no "=" or an empty name are skipped.
                        if (eq <= 0) continue;
                        String k = kv.substring(0, eq).trim();
                        if (!seen.containsKey(k)) seen.put(k, kv);
                    }
                } else {
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(c);
                }
            }
        } catch (Throwable ignored) {
        }
        // The merged pairs are joined with "; ". If nothing is found the result is empty, and
        // after a throw it holds whatever was gathered before it.
        if (seen != null) {
            for (String kv : seen.values()) { if (sb.length() > 0) sb.append("; "); sb.append(kv); }
        }
        return sb.toString();
    }

    /**
     * Uses the currently focused view's window token. If no view has focus, nothing happens.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
            View f = host.getCurrentFocus();
            if (imm != null && f != null) imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The colour is reset on every call, which undoes the error colour that fail sets.
     */
    private void setHint(String s) {
        if (hintText == null) return;
        hintText.setText(s == null ? "" : s);
        hintText.setTextColor(MainActivity.skin(0xFF55678A));
    }

    private void fail(Throwable e) {
        // A PanError message is shown as it stands, and every other throwable goes through
        // Api.describe. A null or blank result becomes a generic retry message.
        String msg = e instanceof PanApi.PanError ? e.getMessage() : Api.describe(e);
        if (msg == null || msg.trim().isEmpty()) msg = "出了点问题，再试一次";
        if (hintText != null) {
            hintText.setText(msg);
            hintText.setTextColor(MainActivity.sem(0xFFD92D3F));
        }
        host.toastLong(msg);
    }

    /**
     * Uses binary units. 1023 gives "1023 B", 1536 gives "2 KB" (rounded), 5242880 gives "5.0 MB",
     * and 2^31 gives "2.00 GB".
     */
    static String bytes(long n) {
        if (n < 1024) return n + " B";
        double k = n / 1024.0;
        if (k < 1024) return String.format(java.util.Locale.US, "%.0f KB", k);
        double m = k / 1024.0;
        if (m < 1024) return String.format(java.util.Locale.US, "%.1f MB", m);
        return String.format(java.util.Locale.US, "%.2f GB", m / 1024.0);
    }

    // ================= 生命周期 =================

    @Override public void onShow() {
        // The guard keeps a second onShow from starting a second one-second loop.
        if (polling) return;
        polling = true;
        ui.post(pollTask);
    }

    @Override public void onHide() {
        // Clearing the flag and removing the pending post together stop the loop at once, even
        // before its next tick.
        polling = false;
        ui.removeCallbacks(pollTask);
        hideKeyboard();
    }

    @Override public void refresh() {
        // Samples running jobs and re-renders at once, without waiting for the next tick.
        if (tasks.isEmpty()) { host.toast("还没有下载任务"); return; }
        poll();
        host.toast("已刷新");
    }

    @Override public boolean onBack() {
        // Inside a folder, back steps up one level and is consumed even if backTo ignores it
        // because a fetch is running. At the root, or before any listing, it returns false.
        if (dirCard != null && dirCard.getVisibility() == View.VISIBLE && stack.size() > 1) {
            backTo(stack.size() - 2);
            return true;
        }
        return false;
    }

    /**
     * Assigned in buildJobsCard and buildLinkCard, so they stay null until view() has run.
     */
    private LinearLayout jobsBox, jobsCard;
    private TextView parseBtn, loginBtn;
}
