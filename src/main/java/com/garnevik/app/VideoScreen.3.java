package com.garnevik.app;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/** 视频下载：直链解析 → 播放器 / 下载 / 历史。 */
final class VideoScreen implements Screen {

    // 解析通道依次尝试的顺序
    private static final String[] CHAIN = {"fast", "ytdlp", "deep"};

    private final MainActivity host;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private EditText input;
    private TextView parseBtn;
    private LinearLayout resultsBox;

    /**
     * items starts empty rather than null, so the render code and finishParse can iterate it
     * directly.
     */
    private List<Item> items = new ArrayList<>();
    private String parseId;
    private boolean parsing;
    private String srcOverride;  // 非空时记录用这个来源代替当前输入

    private String notice;       // 错误提示 / 空结果提示（显示在结果区顶部）
    private int gen;             // 解析代数，代数不一致的回调直接丢弃
    private Rec pendingRec;      // 重新解析期间记住的历史条，解析完接着播放/下载
    private boolean pendingDownload;

    // 没拿到可用直链时留下的最后一次结果 / 错误
    private List<Item> lastAttempt;
    private String lastAttemptId;
    private String lastAttemptError;

    // 手动解析进度（"解析中…"条）
    private TextView statusText;
    private long elapsedMs;           // 累计耗时（每步 data.elapsed_ms 相加，展示用）
    private String phase = "idle";    // idle / fast / ytdlp / deep / batch

    // ===== 批量解析 =====
    private List<BatchEntry> batch;
    private int batchDone;

    static final class Rec {
        long at;
        boolean gallery;
        Item item;
        String parseId;
        String src;
        String title;
        int index = -1;
    }

    static final class BatchEntry {
        static final int QUEUED = 0, RUNNING = 1, OK = 2, FAILED = 3;
        String url;
        int state = QUEUED;
        String title;        // 解析成功后取第一条有效项的 title
        String source;       // 命中通道
        String err;          // 失败原因
        List<Item> items;    // 成功时保存的结果列表（用于点「放这条/下载」）
        String parseId;      // 成功时保存的 parse_id
        int busyRetry;       // 后端「解析繁忙」时的重试次数（指数退避，上限 3）
    }

    /** 批量解析中的一条：按 CHAIN 逐个通道尝试，拿到有效直链即成功，全部用完则判失败。 */
    private void runBatchStep(final BatchEntry entry, final int si, final int myGen,
                               final List<Item> carry, final String carryId, final String carryErr) {
        if (myGen != gen) return;
        if (si >= CHAIN.length) {
            entry.state = BatchEntry.FAILED;
            // Error priority: the last channel's error first, then the first item carrying err,
            // then a generic text.
            if (carryErr != null) entry.err = carryErr;
            else if (carry != null && !carry.isEmpty()) {
                String first = null;
                for (Item ci : carry) {
                    if (ci.err != null && !ci.err.isEmpty()) { first = ci.err; break; }
                }
                entry.err = first != null ? first : "没拿到可下载的直链";
            } else entry.err = "没解析到结果";
            batchDone++;
            renderResults();
            runBatchWorker(myGen);
            return;
        }
        final String mode = CHAIN[si];
        JSONObject body = new JSONObject();
        try {
            body.put("url", entry.url);
            body.put("mode", mode);
        } catch (Throwable ignored) {}
        Api.postJson(host.baseUrl, "/api/video/parse", body, 60_000, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject env) {
                if (myGen != gen) return;
                String err = Api.envelopeError(env);
                JSONObject data = env == null ? null : env.optJSONObject("data");

                // 「解析繁忙」→ 指数退避重试，最多 3 次
                if (err != null && err.contains("解析繁忙") && entry.busyRetry < 3) {
                    entry.busyRetry++;
                    // busyRetry belongs to the entry, not the step. Three busy replies spread over
                    // different channels use up the whole budget, and after the third the error
                    // falls through as an ordinary failure.
                    long wait = 2000L << (entry.busyRetry - 1); // 2s, 4s, 8s
                    ui.postDelayed(new Runnable() {
                        @Override public void run() {
                            // 重跑本步
                            runBatchStep(entry, si, myGen, carry, carryId, carryErr);
                        }
                    }, wait);
                    return;
                }

                List<Item> list = err == null ? itemsOf(data) : new ArrayList<Item>();
                String pid = err == null && data != null ? opt(data, "parse_id") : null;
                boolean anyValid = false;
                for (Item it : list) if (it.valid) { anyValid = true; break; }
                if (anyValid) {
                    entry.state = BatchEntry.OK;
                    entry.items = list;
                    entry.parseId = pid;
                    for (Item it : list) {
                        if (it.valid) {
                            entry.title = it.title;
                            entry.source = it.resolvedBy != null ? it.resolvedBy : it.source;
                            break;
                        }
                    }
                    batchDone++;
                    // 成功条自动记进历史
                    items = list;
                    parseId = pid;
                    int bestIdx = -1;
                    for (int bi = 0; bi < list.size(); bi++) {
                        if (list.get(bi).valid) { bestIdx = bi; break; }
                    }
                    // bestIdx is at least 0 here because anyValid was true. The finally block
                    // clears srcOverride even if recording throws, so a stale url never leaks into
                    // a later single parse.
                    srcOverride = entry.url; // 批量条非用户当前 input → 记录用本条 url
                    try { rememberRecord(bestIdx, list.get(bestIdx)); } finally { srcOverride = null; }
                    renderResults();
                    // Progress counts successes and failures, e.g. 3 done of 10 shows "3/10".
                    host.busy(true, "批量解析 " + batchDone + "/" + batch.size());
                    runBatchWorker(myGen);
                    return;
                }
                // 本步没可用直链 → 把结果/错误带给下一步
                List<Item> nextCarry = list.isEmpty() ? carry : list;
                // Likewise, the parse_id of an earlier step survives until a later step returns
                // its own.
                String nextPid = pid == null ? carryId : pid;
                // Only the last channel's error is kept. carryErr is null until then, so errors
                // from earlier channels are dropped and the final message reflects the last
                // fallback.
                String nextErr = si == CHAIN.length - 1 ? err : carryErr;
                runBatchStep(entry, si + 1, myGen, nextCarry, nextPid, nextErr);
            }
            @Override public void fail(String err) {
                if (myGen != gen) return;
                String nextErr = si == CHAIN.length - 1 ? err : carryErr;
                runBatchStep(entry, si + 1, myGen, carry, carryId, nextErr);
            }
        });
    }

    private void finishBatch(int myGen) {
        // Calling this again after the batch has finished is a no-op because parsing is already
        // false.
        if (myGen != gen || !parsing) return;
        parsing = false;
        phase = "idle";
        parseBtn.setText("解析");
        host.busy(false);
        int ok = 0;
        for (BatchEntry e : batch) if (e.state == BatchEntry.OK) ok++;
        // This notice appears only when every entry failed. An empty batch sets no notice.
        if (ok == 0 && batch.size() > 0) notice = "批量解析全部失败（" + batch.size() + " 条）";
        renderResults();
        renderStatus();
    }

    /** 批量结果条「放这条」 → 用该条的 items/parse_id 播第一条有效项，走既有播放链路（不重新解析）。 */
    private void playFromBatch(BatchEntry e) {
        // Only entries that saved both items and a non-empty parse_id can be replayed. Nothing is
        // parsed again here.
        if (e.items == null || e.parseId == null || e.parseId.isEmpty()) {
            host.toast("这条的解析结果已失效，重新解析一次");
            return;
        }
        int bestIdx = -1;
        for (int bi = 0; bi < e.items.size(); bi++) {
            if (e.items.get(bi).valid) { bestIdx = bi; break; }
        }
        if (bestIdx < 0) { host.toast("这条没有可用直链"); return; }
        items = e.items;
        parseId = e.parseId;
        srcOverride = e.url; // 用本条 url 作来源（用户 input 是别的条）
        // srcOverride applies only for the duration of play and is always reset afterwards.
        try { play(bestIdx, e.items.get(bestIdx)); } finally { srcOverride = null; }
    }

    private void downloadFromBatch(BatchEntry e) {
        if (e.items == null || e.parseId == null || e.parseId.isEmpty()) {
            host.toast("这条的解析结果已失效，重新解析一次");
            return;
        }
        int bestIdx = -1;
        for (int bi = 0; bi < e.items.size(); bi++) {
            if (e.items.get(bi).valid) { bestIdx = bi; break; }
        }
        if (bestIdx < 0) { host.toast("这条没有可用直链"); return; }
        items = e.items;
        parseId = e.parseId;
        srcOverride = e.url; // 用本条 url 作来源
        try { download(bestIdx, e.items.get(bestIdx)); } finally { srcOverride = null; }
    }

    private void runStep(final int si, final int myGen) {
        if (myGen != gen) return;
        if (si >= CHAIN.length) {
            finishParse(myGen);
            return;
        }
        final String mode = phase = CHAIN[si];
        renderStatus();

        JSONObject body = new JSONObject();
        try {
            // The url is re-read from the input on every step. Editing the field mid-parse sends
            // the new text to the remaining channels.
            body.put("url", input.getText().toString().trim());
            body.put("mode", mode);
        } catch (Throwable ignored) {}

        Api.postJson(host.baseUrl, "/api/video/parse", body, 60_000, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject env) {
                if (myGen != gen) return;
                String err = Api.envelopeError(env);
                JSONObject data = env == null ? null : env.optJSONObject("data");
                // 仅累计带 data 的响应耗时
                elapsedMs += data == null ? 0 : data.optLong("elapsed_ms", 0);

                if (err != null) {
                    if (si == CHAIN.length - 1) { lastAttemptError = err; }
                    runStep(si + 1, myGen);
                    return;
                }
                List<Item> list = itemsOf(data);
                // An empty list without an error moves on without touching lastAttempt or
                // lastAttemptError.
                if (list.isEmpty()) { runStep(si + 1, myGen); return; }

                boolean anyValid = false;
                for (Item it : list) if (it.valid) { anyValid = true; break; }

                if (anyValid) {
                    items = list;
                    parseId = data == null ? null : opt(data, "parse_id");
                    finishParse(myGen);
                } else {
                    // Each later step with a non-empty, all-invalid list overwrites lastAttempt,
                    // so the latest such result is the one shown.
                    lastAttempt = list;
                    lastAttemptId = data == null ? null : opt(data, "parse_id");
                    runStep(si + 1, myGen);
                }
            }
            @Override public void fail(String err) {
                if (myGen != gen) return;
                if (si == CHAIN.length - 1) { lastAttemptError = err; }
                runStep(si + 1, myGen);
            }
        });
    }

    private void finishParse(int myGen) {
        if (myGen != gen) return;
        parsing = false;
        phase = "idle";
        parseBtn.setText("解析");
        host.busy(false);

        boolean anyValid = false;
        // items must never be null, since this loop and renderResults iterate it without a check.
        for (Item it : items) if (it.valid) { anyValid = true; break; }
        if (anyValid) {
            notice = null;
        } else {
            List<Item> last = lastAttempt;
            if (last != null && !last.isEmpty()) {
                // If no channel produced a valid link, the last non-valid list is shown so its
                // per-item errors are visible. Otherwise only the message is shown.
                items = lastAttempt;
                parseId = lastAttemptId;
                String first = null;
                for (Item it : items) {
                    if (it.err != null && !it.err.isEmpty()) { first = it.err; break; }
                }
                notice = first != null ? first : "没拿到可下载的直链，换个解析方式或稍后再试";
            } else {
                notice = lastAttemptError != null ? lastAttemptError : "没解析到结果";
            }
        }
        renderResults();
        renderStatus();

        // The pending history request is cleared before play or download runs, so a call that
        // re-enters finishParse cannot replay it.
        Rec pr = pendingRec;
        boolean pdl = pendingDownload;
        pendingRec = null;
        pendingDownload = false;

        if (anyValid) {
            int bestIdx = -1;
            for (int i = 0; i < items.size(); i++) if (items.get(i).valid) { bestIdx = i; break; }
            if (pr != null) {
                // 历史记录点击 → 已解析完成，按 pendingDownload 直接处理
                int midx = matchItem(pr, bestIdx);
                if (midx >= 0) {
                    refreshRecord(pr, midx, items.get(midx));
                    if (pdl) {
                        download(midx, items.get(midx));
                    } else if (!alreadyPlaying(midx)) {
                        play(midx, items.get(midx));
                    }
                }
            } else {
                // 默认播第一条有效直链
                if (bestIdx >= 0 && !alreadyPlaying(bestIdx)) {
                    play(bestIdx, items.get(bestIdx));
                }
            }
        } else {
            if (pr != null) {
                host.toast("重新解析也没拿到直链，稍后再试");
            }
            // With no valid link, the player is closed whether or not a history request was
            // pending.
            closePlayer();
        }
    }

    private void renderStatus() {
        if (statusText == null) return;
        // The bar stays visible while parsing even if phase is idle. It hides only when both are
        // idle.
        if (!parsing && ("idle".equals(phase) || phase == null)) {
            statusText.setVisibility(View.GONE);
            return;
        }
        statusText.setVisibility(View.VISIBLE);
        String s;
        if ("batch".equals(phase)) {
            int ok = 0;
            if (batch != null) for (BatchEntry e : batch) if (e.state == BatchEntry.OK) ok++;
            s = "批量解析中（已成功 " + ok + " 条）…";
        } else if ("fast".equals(phase)) s = "正在用平台专用通道解析…";
        else if ("ytdlp".equals(phase)) s = "换个通道再试（yt-dlp）…";
        else if ("deep".equals(phase)) s = "最后用通用接口兜底…";
        else s = "解析中…";
        String elapsed = elapsedMs > 0 ? "  已完成 " + elapsedMs + " ms" : "";
        statusText.setText(s + elapsed);
    }

    private void renderResults() {
        if (resultsBox == null) return;
        resultsBox.removeAllViews();

        // While a batch list exists, it fully replaces the single-result view and the notice card.
        if (batch != null && !batch.isEmpty()) { renderBatch(); return; }

        if (notice != null && !notice.isEmpty()) {
            TextView n = host.bodyText(notice);
            n.setTextSize(13);
            n.setTextColor(MainActivity.sem(0xFFB45309));
            LinearLayout c = host.card(16);
            c.setPadding(dp(16), dp(12), dp(16), dp(12));
            c.addView(n, host.wrap(0));
            resultsBox.addView(c, host.wide(8, 0));
        }

        if (items.isEmpty()) return;

        // 只有一条有效结果时不再列出
        if (items.size() == 1 && items.get(0).valid) return;

        int validCount = 0;
        for (Item it : items) if (it.valid) validCount++;
        TextView title = host.bodyText(validCount > 0 ? "其他结果（" + items.size() + " 条，点一条就换过去）" : "解析到 " + items.size() + " 条结果（都没有可用直链）");
        title.setTextSize(13);
        title.setTextColor(MainActivity.skin(0xFF55678A));
        resultsBox.addView(title, host.wide(0, 0));

        for (int i = 0; i < items.size(); i++) {
            resultsBox.addView(itemCard(items.get(i), i), host.wide(8, 0));
        }

    }

    private void renderBatch() {
        int okCount = 0, failCount = 0;
        for (BatchEntry e : batch) {
            if (e.state == BatchEntry.OK) okCount++;
            else if (e.state == BatchEntry.FAILED) failCount++;
        }
        // Done counts OK plus FAILED. RUNNING and QUEUED entries are not counted, e.g. 3 ok and 1
        // failed of 10 shows "4/10".
        TextView hint = host.bodyText(parsing
                ? "批量解析中 " + (okCount + failCount) + "/" + batch.size() + "，成功 " + okCount + " 条"
                : "批量完成：成功 " + okCount + " · 失败 " + failCount + " · 共 " + batch.size() + " 条");
        hint.setTextSize(13);
        hint.setTextColor(MainActivity.skin(0xFF55678A));
        resultsBox.addView(hint, host.wide(0, 0));

        for (int i = 0; i < batch.size(); i++) {
            resultsBox.addView(batchCard(batch.get(i)), host.wide(8, 0));
        }
    }

    private View batchCard(final BatchEntry entry) {
        LinearLayout card = host.card(16);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));

        LinearLayout top = host.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Before a title is known, or on failure, the card shows the raw url.
        TextView t = host.bodyText(entry.title != null && !entry.title.isEmpty() ? entry.title : entry.url);
        t.setTextColor(MainActivity.skin(0xFF14213A));
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setTextSize(15);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.LinearLayout.LayoutParams tagLp = host.wrap(0);
        tagLp.leftMargin = dp(8);
        if (entry.state == BatchEntry.OK) {
            top.addView(host.tagView("成功", MainActivity.sem(0xFF0E9F6E)), tagLp);
        } else if (entry.state == BatchEntry.RUNNING) {
            top.addView(host.tagView("解析中…", MainActivity.skin(0xFF1D4ED8)), tagLp);
        } else if (entry.state == BatchEntry.FAILED) {
            top.addView(host.tagView("失败", MainActivity.sem(0xFFD92D3F)), tagLp);
        } else {
            top.addView(host.tagView("排队", MainActivity.skin(0xFF8494AD)), tagLp);
        }
        card.addView(top, host.wrap(0));

        if (entry.state == BatchEntry.OK) {
            if (entry.source != null && !entry.source.isEmpty()) {
                TextView src = host.bodyText(entry.source);
                src.setTextSize(11.5f);
                src.setTextColor(MainActivity.skin(0xFF8494AD));
                card.addView(src, host.wrap(4));
            }
        } else if (entry.state == BatchEntry.FAILED) {
            if (entry.err != null && !entry.err.isEmpty()) {
                TextView e = host.bodyText(entry.err);
                e.setTextSize(11.5f);
                e.setTextColor(MainActivity.sem(0xFFD92D3F));
                e.setMaxLines(3);
                e.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(e, host.wrap(4));
            }
        }

        // Play and download buttons appear only for successful entries with a stored list.
        if (entry.state == BatchEntry.OK && entry.items != null && !entry.items.isEmpty()) {
            LinearLayout act = host.row();
            act.setGravity(Gravity.CENTER_VERTICAL);

            // The last colour argument is 0x26 << 24 | 0x2563EB = 0x262563EB, the same RGB as the
            // fill with a higher alpha.
            TextView play = host.chipButton("放这条", 0xFF1D4ED8, 0x142563EB, 0x26 << 24 | 0x2563EB);
            play.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { playFromBatch(entry); }
            });
            act.addView(play, host.wrap(0));

            TextView dl = host.chipButton("下载", 0xFF1D4ED8, 0x142563EB, 0x26 << 24 | 0x2563EB);
            android.widget.LinearLayout.LayoutParams dlLp = host.wrap(0);
            dlLp.leftMargin = dp(8);
            dl.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { downloadFromBatch(entry); }
            });
            act.addView(dl, dlLp);

            card.addView(act, host.wrap(8));
        }

        return card;
    }


}
