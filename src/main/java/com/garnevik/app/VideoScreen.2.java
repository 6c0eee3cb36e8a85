package com.garnevik.app;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.util.ArrayList;
import java.util.List;

final class VideoScreen implements Screen {
    private final MainActivity host;
    private String notice;

    private EditText input;
    private TextView parseBtn;
    private LinearLayout playerCard;
    private FrameLayout playerStage;
    private TextureView playerTexture;
    private LinearLayout inputCard;
    private LinearLayout inputHead;
    private TextView inputClear;
    private View inputSpacer;
    private LinearLayout inputActions;

    private SimpleExoPlayer player;
    private List<Item> items = new ArrayList<>();
    private String phase = "idle";
    private boolean parsing;
    private int gen;
    private String parseId;
    private List<Item> lastAttempt;
    private String lastAttemptId;
    private String lastAttemptError;

    static final class BatchEntry {
        static final int QUEUED = 0, RUNNING = 1, OK = 2, FAILED = 3;
        String url, title, parseId, err, source;
        List<Item> items;
        int state = QUEUED, busyRetry;
    }

    private List<BatchEntry> batch;
    private int batchDone;
    private Rec pendingRec;
    private boolean pendingDownload;

    private static final float ASPECT_PORTRAIT = 0.5625f;
    private static final float ASPECT_FALLBACK = 16f / 9f;
    private float playerAspect = ASPECT_FALLBACK;
    private int stageRoom = -1;
    private ScrollView scroller;
    private boolean adaptQueued;
    private int adaptChain;

    private long elapsedMs;
    private Surface playerSurfaceObj;
    private boolean playerDisplayAttached;
    private boolean playerFullscreen;
    private String playerAttachTrace = "";

    private void scrollPlayerIntoView() {
        ScrollView sv = scroller;
        if (sv == null || playerCard == null) return;
        sv.post(new Runnable() {
            public void run() {
                if (playerCard == null || playerCard.getVisibility() != View.VISIBLE) return;
                int dstTop = playerCard.getTop() - dp(12);
                if (dstTop < 0) dstTop = 0;
                scroller.smoothScrollTo(0, dstTop);
            }
        });
    }

    private int stageWidth() {
        return host.getResources().getDisplayMetrics().widthPixels - dp(16) * 2 - dp(16) * 2;
    }

    private int navReserve() {
        return dp(88) + dp(8);
    }

    /**
     * Example, if dp(16) is 48 px on a 1080x2400 screen: w = 1080 - 192 = 888, h = round(888 *
     * 0.5625) = 500, cap = round(2400 * 0.58) = 1392, so h stays 500; fitW = round(500 / 0.5625) =
     * 889, so w stays 888.
     */
    private int[] stageSize() {
        int w = stageWidth();
        int h = Math.round(w * ASPECT_PORTRAIT);
        int screen = host.getResources().getDisplayMetrics().heightPixels;
        int base = Math.round(screen * 0.58f);
        int cap = Math.max(dp(96), base);
        h = Math.max(dp(96), Math.min(h, cap));
        // A positive stageRoom is the height measured by adaptStageToNav; -1 means not yet
        // measured, so only the screen-height cap applies.
        if (stageRoom > 0) h = Math.max(dp(96), Math.min(h, stageRoom));
        // Width is recomputed from the clamped height so that a shortened stage also narrows and
        // keeps the same proportion.
        int fitW = Math.max(dp(96), Math.round(h / ASPECT_PORTRAIT));
        w = Math.min(w, fitW);
        return new int[]{w, h};
    }

    private void applyStageAspect() {
        if (playerStage == null || playerFullscreen) return;
        int[] d = stageSize();
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(d[0], d[1]);
        sp.topMargin = dp(8);
        sp.gravity = Gravity.CENTER_HORIZONTAL;
        playerStage.setLayoutParams(sp);
        applyVideoFit();
    }

    /**
     * Letterboxes the texture inside the stage: fit to width first, then to height if too tall.
     * Example: stage 888x500 with a 0.5625 video gives fh = 1579 > 500, so the texture becomes
     * 281x500.
     */
    private void applyVideoFit() {
        if (playerStage == null || playerTexture == null) return;
        int sw;
        int sh;
        if (playerFullscreen) {
            sw = playerStage.getWidth();
            sh = playerStage.getHeight();
            // Fullscreen uses the real laid-out size, which is 0 before the first layout pass.
            if (sw <= 0 || sh <= 0) return;
        } else {
            int[] d = stageSize();
            sw = d[0];
            sh = d[1];
        }
        // The floor of 0.2 keeps fw / ar from blowing up on a bad aspect value.
        float ar = Math.max(0.2f, playerAspect);
        int fw = sw, fh = Math.round(fw / ar);
        if (fh > sh) {
            fh = sh;
            fw = Math.round(fh * ar);
        }
        playerTexture.setLayoutParams(new FrameLayout.LayoutParams(fw, fh, Gravity.CENTER));
    }

    /**
     * Posted so that the stage has been measured before its height is adapted.
     */
    private void applyStageAspectSoon() {
        final FrameLayout sf = playerStage;
        if (sf == null) return;
        sf.post(new Runnable() {
            public void run() {
                adaptStageToNavSoon();
                applyStageAspect();
            }
        });
    }

    /**
     * Resizes the stage so the card's bottom edge plus 12dp ends at navTop. A positive over
     * shrinks the stage and a negative over grows it, but never above the aspect height or below
     * 96dp.
     */
    private void adaptStageToNav() {
        if (playerFullscreen || playerStage == null || playerCard == null) return;
        if (playerCard.getVisibility() != View.VISIBLE) return;
        int ch = playerCard.getHeight();
        if (ch <= 0) return;
        int screen = host.getResources().getDisplayMetrics().heightPixels;
        if (screen <= 0) return;
        int navTop = screen - dp(72);
        int[] loc = new int[2];
        playerCard.getLocationOnScreen(loc);
        int needed = loc[1] + ch + dp(12);
        int over = needed - navTop;
        int curH = playerStage.getHeight();
        if (curH <= 0) return;
        int byAspect = Math.round(stageWidth() * ASPECT_PORTRAIT);
        int proposed = Math.min(byAspect, curH - over);
        proposed = Math.max(dp(96), proposed);
        // A dead band of ±3 px and the unchanged-stageRoom check stop re-layout loops caused by
        // rounding.
        if (over > -4 && over < 4) return;
        if (proposed == stageRoom) return;
        Log.i("lingxi75", "adapt 屏高=" + screen + " 条顶=" + navTop + " 卡顶=" + loc[1] + " 卡高=" + ch + " 盒高=" + curH + " 超出=" + over + " 目标=" + proposed + " 原值=" + stageRoom);
        stageRoom = proposed;
        applyStageAspect();
    }

    /**
     * Resetting the budget allows up to 12 follow-up passes after each request.
     */
    private void adaptStageToNavSoon() {
        adaptChain = 12;
        scheduleAdapt();
    }

    /**
     * adaptQueued keeps at most one pending pass. A pass reschedules itself only while stageRoom
     * keeps changing, because each applyStageAspect moves the card and needs a fresh measurement
     * 32 ms later.
     */
    private void scheduleAdapt() {
        if (adaptQueued) return;
        View anchor = playerCard != null ? playerCard : scroller;
        if (anchor == null) return;
        adaptQueued = true;
        anchor.postDelayed(new Runnable() {
            public void run() {
                adaptQueued = false;
                int prev = stageRoom;
                adaptStageToNav();
                if (stageRoom != prev && adaptChain > 0) {
                    adaptChain--;
                    scheduleAdapt();
                }
            }
        }, 32);
    }

    private void applyVideoAspect(int w, int h) {
        if (w <= 0 || h <= 0) return;
        float ar = (float) w / (float) h;
        // Ratios outside 0.2..6 are ignored, and so are changes under 0.005, to avoid needless
        // relayouts.
        if (ar < 0.2f || ar > 6f) return;
        if (Math.abs(ar - playerAspect) < 0.005f) return;
        playerAspect = ar;
        applyVideoFit();
    }

    private void attachDisplay(SurfaceTexture st, String trace) {
        if (player == null || st == null) return;
        try {
            // Any earlier Surface is released before a new one wraps the same texture, so only one
            // is live at a time.
            if (playerSurfaceObj != null) playerSurfaceObj.release();
            playerSurfaceObj = new Surface(st);
            player.setVideoSurface(playerSurfaceObj);
            playerDisplayAttached = true;
            playerAttachTrace = trace;
        } catch (Throwable t) {
            // On failure the flag is cleared and the trace gets ":fail", so later code can tell
            // that the attach did not take.
            playerDisplayAttached = false;
            playerAttachTrace = trace + ":fail";
        }
    }

    private void detachDisplay() {
        // The reference is nulled after release, so a later attachDisplay does not release it
        // again.
        playerDisplayAttached = false;
        if (playerSurfaceObj != null) {
            try { playerSurfaceObj.release(); } catch (Throwable ignore) { }
            playerSurfaceObj = null;
        }
    }

    private void attachDisplayIfPossible(String trace) {
        TextureView tv = playerTexture;
        // A TextureView has a SurfaceTexture only once it is available.
        if (tv == null || !tv.isAvailable()) return;
        attachDisplay(tv.getSurfaceTexture(), trace);
    }

    /**
     * Compact mode turns the card into one row. The input takes the leftover width (width 0,
     * weight 1), and the header, clear button and spacer are hidden.
     */
    private void setInputCompact(boolean compact) {
        if (inputCard != null) {
            inputCard.setOrientation(compact
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
        int vis = compact ? View.GONE : View.VISIBLE;
        if (inputHead != null) inputHead.setVisibility(vis);
        if (inputClear != null) inputClear.setVisibility(vis);
        if (inputSpacer != null) inputSpacer.setVisibility(vis);

        if (input != null) {
            ViewGroup.LayoutParams lp = input.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) lp;
                ilp.width = compact ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
                ilp.weight = compact ? 1f : 0f;
                ilp.topMargin = compact ? 0 : dp(12);
                ilp.bottomMargin = 0;
                input.setLayoutParams(ilp);
            }
            input.setSingleLine(compact);
            input.setMaxLines(compact ? 1 : 3);
        }
        if (inputActions != null) {
            ViewGroup.LayoutParams lp = inputActions.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams alp = (LinearLayout.LayoutParams) lp;
                alp.width = compact ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : ViewGroup.LayoutParams.MATCH_PARENT;
                alp.weight = 0f;
                alp.topMargin = compact ? 0 : dp(12);
                alp.leftMargin = compact ? dp(8) : 0;
                inputActions.setLayoutParams(alp);
            }
        }
        if (parseBtn != null) {
            ViewGroup.LayoutParams lp = parseBtn.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) lp;
                plp.leftMargin = compact ? dp(8) : 0;
                parseBtn.setLayoutParams(plp);
            }
        }
    }

    private View buildInputCard() {
        inputCard = host.card(16);
        inputHead = host.row();
        inputHead.addView(host.titleText("视频链接"), new LinearLayout.LayoutParams(0, -2, 1));
        inputHead.addView(host.tagView("自动兜底", 0xFF55678A), host.wrap(0));
        inputCard.addView(inputHead, host.wide(0, 0));

        input = host.field("粘贴视频链接，多条一起粘可批量");
        input.setSingleLine(false);
        input.setMaxLines(3);
        inputCard.addView(input, host.wide(12, 0));

        inputActions = host.row();
        TextView paste = host.chipButton("粘贴", 0xFF55678A, 0x142563EB, 0x262563EB);
        paste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String t = host.clipboardText();
                if (t == null || t.trim().isEmpty()) host.toast("剪贴板是空的");
                else {
                    input.setText(t.trim());
                    input.setSelection(input.getText().length());
                }
            }
        });
        inputActions.addView(paste, host.wrap(0));
        inputClear = host.chipButton("清空", 0xFF55678A, 0x142563EB, 0x262563EB);
        inputClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input.setText("");
                // Cancel first, so that results from the running parse are dropped before the
                // state is reset.
                cancelParse();
                items = new ArrayList<>();
                parseId = null;
                notice = null;
                renderResults();
                renderStatus();
            }
        });
        LinearLayout.LayoutParams cp = host.wrap(0);
        cp.leftMargin = dp(8);
        inputActions.addView(inputClear, cp);
        inputSpacer = new View(host);
        inputActions.addView(inputSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        parseBtn = host.gradientButton("解析");
        parseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (parsing) cancelParse();
                else startParse();
            }
        });
        inputActions.addView(parseBtn, host.wrap(0));
        inputCard.addView(inputActions, host.wide(12, 0));
        return inputCard;
    }

    private void startParse() {
        // Two or more links switch to batch mode. A single link replaces the input text with just
        // the extracted link.
        if (baseEmpty()) return;
        List<String> urls = extractLinks(input.getText().toString());
        if (urls.isEmpty()) {
            host.toast("没识别出链接，请粘贴完整的分享文案或视频链接");
            return;
        }
        if (urls.size() >= 2) {
            startBatch(urls);
            return;
        }
        String single = urls.get(0);
        input.setText(single);
        input.setSelection(single.length());
        hideKeyboard();
        // Raising gen makes callbacks from any earlier run see a stale generation and return.
        gen++;
        parsing = true;
        elapsedMs = 0;
        notice = null;
        items = new ArrayList<>();
        parseId = null;
        lastAttempt = null;
        lastAttemptId = null;
        lastAttemptError = null;
        batch = null;
        renderResults();
        host.busy(true);
        parseBtn.setText("取消");
        runStep(0, gen);
    }

    private void cancelParse() {
        if (!parsing) return;
        // gen is raised before anything else, so that in-flight steps and batch workers stop at
        // their next check.
        gen++;
        parsing = false;
        phase = "idle";
        parseBtn.setText("解析");
        host.busy(false);
        if (batch != null && !batch.isEmpty()) {
            for (BatchEntry e : batch) {
                // Entries not yet finished are marked failed with a cancel message, so no entry is
                // left showing as pending.
                if (e.state == BatchEntry.QUEUED || e.state == BatchEntry.RUNNING) {
                    e.state = BatchEntry.FAILED;
                    e.err = "已取消";
                }
            }
            renderResults();
        }
        renderStatus();
    }

    private void startBatch(List<String> urls) {
        final int BATCH_CAP = 30;
        // Links past the 30th are dropped with a notice.
        if (urls.size() > BATCH_CAP) {
            urls = new ArrayList<>(urls.subList(0, BATCH_CAP));
            host.toastLong("一次最多解析 " + BATCH_CAP + " 条，已取前 " + BATCH_CAP + " 条");
        }
        hideKeyboard();
        gen++;
        parsing = true;
        phase = "batch";
        elapsedMs = 0;
        notice = null;
        items = new ArrayList<>();
        parseId = null;
        lastAttempt = null;
        lastAttemptId = null;
        lastAttemptError = null;
        pendingRec = null;
        pendingDownload = false;
        batch = new ArrayList<>();
        for (String u : urls) {
            BatchEntry be = new BatchEntry();
            be.url = u;
            batch.add(be);
        }
        batchDone = 0;
        // The tip shows only once, tracked by the batch_tip_shown preference.
        if (host.prefs != null && !host.prefs.getBoolean("batch_tip_shown", false)) {
            host.prefs.edit().putBoolean("batch_tip_shown", true).apply();
            host.toastLong("已识别 " + batch.size() + " 条链接，逐条解析中，可随时取消");
        }
        renderResults();
        host.busy(true, "批量解析 0/" + batch.size());
        parseBtn.setText("取消");
        // two workers run side by side
        for (int i = 0; i < 2 && i < batch.size(); i++) runBatchWorker(gen);
    }

    /**
     * Each worker claims the first queued entry. When nothing is queued, only a worker that also
     * sees no running entry calls finishBatch, so a batch finishes once, after its last entry.
     */
    private void runBatchWorker(final int g) {
        // A worker from a cancelled or replaced run stops here.
        if (g != gen || batch == null) return;
        BatchEntry task = null;
        int busy = 0;
        for (BatchEntry e : batch) {
            if (e.state == BatchEntry.QUEUED && task == null) task = e;
            else if (e.state == BatchEntry.RUNNING) busy++;
        }
        if (task == null) {
            if (busy == 0) finishBatch(g);
            return;
        }
        task.state = BatchEntry.RUNNING;
        renderResults();
        host.busy(true, "批量解析 " + batchDone + "/" + batch.size());
        runBatchStep(task, 0, g, null, null, null);
    }

}
