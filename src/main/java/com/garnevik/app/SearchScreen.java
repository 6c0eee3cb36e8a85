/*
 * The 网盘查询 tab: a keyword search against the API base the user set. One card holds the
 * keyword field and the 搜索 button; the answer of GET {base}/api/search?kw=… (the envelope
 * {code, message, data}, data a list of {title, drive, link, code}) fills a second card with one
 * row per share: its title, drive and link, the extraction code where the entry has one, and
 * tight chips to copy, open or share it. An empty keyword never reaches the server, and a search
 * without hits says so and offers the way back to 视频解析.
 */
package com.garnevik.app;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 网盘查询。两张卡：关键词搜索 / 结果列表。
 */
final class SearchScreen implements Screen {
    /**
     * The activity supplies the layout helpers, toasts, busy state, the API base and the copy,
     * open and share actions.
     */
    private final MainActivity host;

    /**
     * Built lazily by view() and null until then; onShow and refresh check it so they do nothing
     * before the tab exists.
     */
    private View root;
    private EditText kwField;
    private TextView sourceText;
    /**
     * resultCard stays hidden until the first answer arrives; resultBox is emptied and refilled on
     * every answer.
     */
    private LinearLayout resultCard, resultBox;
    private TextView resultTitle;
    /** One search at a time: set when the request leaves, cleared when its answer is shown. */
    private boolean working;

    SearchScreen(MainActivity host) { this.host = host; }

    @Override public View view() {
        // Later calls return the same tree, so the keyword and the results survive tab switches.
        if (root != null) return root;
        LinearLayout col = host.col();
        col.setPadding(host.dp(16), host.dp(20), host.dp(16), host.dp(32));
        col.addView(buildSearchCard(), host.wide(0, 0));

        resultCard = host.card(16);
        resultTitle = host.titleText("");
        resultCard.addView(resultTitle);
        resultBox = host.col();
        resultCard.addView(resultBox, host.wide(4, 0));
        // Hidden until show() makes it visible with the first answer.
        resultCard.setVisibility(View.GONE);
        col.addView(resultCard, host.wide(16, 0));

        ScrollView scroll = new ScrollView(host);
        scroll.setBackground(null);
        scroll.setFillViewport(true);
        scroll.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root = scroll;
        return root;
    }

    private View buildSearchCard() {
        LinearLayout c = host.card(16);
        c.addView(host.titleText("网盘查询"));
        sourceText = host.bodyText("");
        c.addView(sourceText, host.wrap(8));
        // Called only after sourceText is assigned, because showSource writes into it.
        showSource();

        kwField = host.field("输入关键词，比如片名、书名");
        kwField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        kwField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                // Other keyboard actions return false so the system handles them as usual.
                if (id != EditorInfo.IME_ACTION_SEARCH) return false;
                doSearch();
                return true;
            }
        });
        c.addView(kwField, host.wide(16, 0));

        TextView go = host.gradientButton("搜索");
        go.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doSearch(); }
        });
        c.addView(go, host.wide(12, MainActivity.TOUCH));
        return c;
    }

    private void showSource() {
        String h = host.baseHost();
        // A null or empty host falls back to the words 接口地址 in the hint.
        sourceText.setText("在 " + (h == null || h.isEmpty() ? "接口地址" : h) + " 上搜索网盘分享。\n点结果下面的按钮复制链接、用浏览器打开或分享出去。");
    }

    private void doSearch() {
        // A second tap while a request is out is ignored; both ok and fail clear the flag.
        if (working) return;
        final String kw = kwField.getText().toString().trim();
        // The keyword is trimmed first, so a blank or spaces-only field only shows a toast and
        // never reaches the server.
        if (kw.isEmpty()) { host.toast("先输入关键词"); return; }
        working = true;
        host.busy(true, "搜索中…");
        String path;
        // Form encoding turns "a b" into kw=a+b; if encoding throws, the raw keyword is appended
        // instead.
        try { path = "/api/search?kw=" + URLEncoder.encode(kw, "UTF-8"); }
        catch (Exception e) { path = "/api/search?kw=" + kw; }
        Api.getJson(host.baseUrl, path, null, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject j) {
                working = false;
                host.busy(false);
                String err = Api.envelopeError(j);
                // On an envelope error the result card keeps whatever the previous search showed.
                if (err != null) { host.toastLong("搜索失败：" + err); return; }
                // optJSONArray gives null when data is missing or not an array, which show()
                // treats as zero hits.
                show(kw, j.optJSONArray("data"));
            }
            @Override public void fail(String m) {
                working = false;
                host.busy(false);
                host.toastLong("搜索失败：" + m);
            }
        });
    }

    private void show(String kw, JSONArray list) {
        resultBox.removeAllViews();
        resultCard.setVisibility(View.VISIBLE);
        int n = list == null ? 0 : list.length();
        if (n == 0) {
            resultTitle.setText("没有找到「" + kw + "」");
            resultBox.addView(host.bodyText("换个关键词再试试；要解析视频链接，去「视频解析」。"), host.wrap(4));
            TextView back = host.ghostButton("去视频解析");
            back.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { host.goVideo(); }
            });
            resultBox.addView(back, host.wrap(12));
            return;
        }
        // n counts every entry, while the loop adds a row only for entries that are JSON objects.
        resultTitle.setText("找到 " + n + " 条");
        for (int i = 0; i < n; i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null) resultBox.addView(row(o), host.wide(16, 0));
        }
    }

    /** 一条结果：标题、网盘 · 提取码、链接，下面一排操作。 */
    private View row(JSONObject o) {
        // Missing fields read as empty strings, which choose the fallbacks below: (没名字) for the
        // title, 网盘 for the drive, and no code text or code chip.
        final String title = o.optString("title", "");
        final String link = o.optString("link", "");
        final String code = o.optString("code", "");
        String drive = o.optString("drive", "");
        LinearLayout r = host.col();
        TextView t = host.titleText(title.isEmpty() ? "(没名字)" : title);
        t.setTextSize(MainActivity.T_BODY);
        r.addView(t);
        // For drive "甲" and code "x1" this reads "甲 · 提取码 x1"; with both empty it reads just "网盘".
        r.addView(host.bodyText((drive.isEmpty() ? "网盘" : drive) + (code.isEmpty() ? "" : " · 提取码 " + code)), host.wrap(2));
        TextView l = host.bodyText(link);
        // Selectable so part of the link can be copied by long press.
        l.setTextIsSelectable(true);
        r.addView(l, host.wrap(2));

        LinearLayout acts = host.row();
        // The first chip has no left margin; each later one gets the 8 dp gap.
        acts.addView(chip("复制链接", new Runnable() { public void run() { host.copy("链接", link); } }), host.wrap(0));
        if (!code.isEmpty())
            acts.addView(chip("复制提取码", new Runnable() { public void run() { host.copy("提取码", code); } }), gap());
        acts.addView(chip("打开", new Runnable() { public void run() {
            // An empty link makes 打开 do nothing.
            if (!link.isEmpty()) host.openExternal(Uri.parse(link));
        } }), gap());
        acts.addView(chip("分享", new Runnable() { public void run() {
            // The shared text has the title, then the link, plus a 提取码 line only when the entry
            // has a code.
            host.shareText(title + "\n" + link + (code.isEmpty() ? "" : "\n提取码：" + code));
        } }), gap());
        r.addView(acts, host.wrap(8));
        return r;
    }

    private TextView chip(String label, final Runnable action) {
        TextView c = host.chipButtonTight(label, 0xFF1D4ED8, 0x142563EB, 0x262563EB);
        c.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        return c;
    }

    private LinearLayout.LayoutParams gap() {
        // A wrap-sized layout with an 8 dp left margin spaces the chips in the row.
        LinearLayout.LayoutParams p = host.wrap(0);
        p.leftMargin = host.dp(8);
        return p;
    }

    /** The address may have changed in settings since the last visit. */
    @Override public void onShow() { if (root != null) showSource(); }

    @Override public void onHide() {}

    /** 点标题刷新：重新标明搜索来源（地址可能改过），有关键词就再搜一次。 */
    @Override public void refresh() {
        // Before the tab is built there is nothing to refresh.
        if (root == null) return;
        showSource();
        // A search is repeated only for a non-blank keyword; doSearch still drops it while another
        // one is out.
        if (kwField.getText().toString().trim().length() > 0) doSearch();
    }

    /**
     * Returning false lets MainActivity handle the back press itself.
     */
    @Override public boolean onBack() { return false; }
}
