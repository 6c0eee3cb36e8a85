package com.garnevik.app;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoScreen implements Screen {

    private final MainActivity host;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private EditText input;
    private View inputWrap;
    private ScrollView scroller;
    private LinearLayout topWrap;
    private LinearLayout flowBox;

    private String parseId;

    private SimpleExoPlayer player;
    /**
     * volatile so a write from another thread is seen by the UI checks.
     */
    private volatile String saveJobId;
    private int localSeq;

    /**
     * The has flags tell whether percent, total and speed hold real values. An index of -1 means
     * no result index is set.
     */
    static final class Job {
        String id;
        int index = -1;
        String status = "";
        String title;
        String filename;
        String proxyUrl;
        boolean hasPercent;
        double percent;
        boolean hasTotal;
        long downloaded;
        long total;
        long lastT;
        long lastB;
        boolean hasSpeed;
        double speed;
        String error;
        String url;
        Map<String, String> directHeaders;
        String parseId;

        boolean gallery;
        int galleryNo;
        boolean galleryLive;
    }

    private final List<Job> jobs = new ArrayList<>();

    static final class Rec {
        String parseId;
        int index = -1;
        String title;
        long at;

        Item item;

        boolean gallery;

        String src;
    }

    private final List<Rec> records = new ArrayList<>();

    private LinearLayout playerCard;
    private FrameLayout playerStage;
    private LinearLayout playerOverlay;
    private TextView playerClock;
    private SeekBar playerSeek;
    private TextView playerDuration;
    private ImageView playerFull;
    private TextView playerPlay;
    private TextView playerClose;
    private boolean playerPrepared;
    private boolean seeking;
    private boolean playerFullscreen;
    private TextView playerCount;
    private Item playerItem;

    /**
     * Original bottom padding of the card, or -1 before fullscreen is first entered.
     */
    private int playerCardPadBottom = -1;
    private boolean overlayShown;
    /**
     * Hides only while still shown and playing, so a paused video keeps its controls.
     */
    private final Runnable overlayHider = new Runnable() {
        @Override public void run() {
            if (!overlayShown) return;
            if (player != null && playerPrepared && player.isPlaying()) fadeOutOverlay();

        }
    };

    private void showOverlay() {
        if (playerOverlay != null) playerOverlay.setAlpha(1f);
        if (playerFull != null) playerFull.setAlpha(1f);
        if (playerClose != null) playerClose.setAlpha(1f);
        if (playerCount != null) playerCount.setAlpha(1f);
        overlayShown = true;
        applyOverlay();
        scheduleHide();
    }

    private void keepOverlayAwake() {

        showOverlay();
    }

    private void hideOverlay() {
        cancelHide();
        overlayShown = false;
        applyOverlay();
    }

    private void fadeOutOverlay() {
        cancelHide();
        overlayShown = false;
        if (playerOverlay == null) {
            applyOverlay();
        } else {
            // applyOverlay runs after the fade ends so the controls stay visible while fading.
            // Without an overlay view it runs at once.
            playerOverlay.animate().alpha(0f).setDuration(220)
                    .withEndAction(new Runnable() {
                        @Override public void run() { applyOverlay(); }
                    }).start();
        }
        if (playerFull != null) playerFull.animate().alpha(0f).setDuration(220).start();
        if (playerClose != null) playerClose.animate().alpha(0f).setDuration(220).start();
        if (playerCount != null) playerCount.animate().alpha(0f).setDuration(220).start();
    }

    private void scheduleHide() {
        // Cancelled first so only one hide is ever pending. The 4 s auto-hide applies only during
        // playback.
        cancelHide();
        if (player != null && playerPrepared && player.isPlaying()) {
            ui.postDelayed(overlayHider, 4000);
        }

    }

    private void cancelHide() {
        ui.removeCallbacks(overlayHider);
    }

    private void nudge(int deltaMs) {
        if (player == null || !playerPrepared) return;
        try {
            // A non-positive duration means nothing to seek in.
            int dur = (int) player.getDuration();
            if (dur <= 0) return;
            int target = (int) player.getCurrentPosition() + deltaMs;
            // Clamped to the track: at 3000 ms with -10000 the target becomes 0, not -7000.
            if (target < 0) target = 0;
            if (target > dur) target = dur;
            player.seekTo(target);
            playerSeek.setProgress(target);
            playerClock.setText(clock(target));
        } catch (Throwable ignored) {
        }

    }

    private void togglePlay() {
        if (player == null || !playerPrepared) return;
        try {
            if (player.isPlaying()) {
                player.setPlayWhenReady(false);
                playerPlay.setText("播放");
            } else {
                // After the end, playback restarts from 0; otherwise play would stay at the end.
                if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0L);
                player.setPlayWhenReady(true);
                playerPlay.setText("暂停");
            }
        } catch (Throwable ignored) {
        }

    }

    private void pausePlayer() {
        try {
            if (player != null && playerPrepared && player.isPlaying()) player.setPlayWhenReady(false);
        } catch (Throwable ignored) {
        }

        if (playerPlay != null && playerCard != null && playerCard.getVisibility() == View.VISIBLE) {
            playerPlay.setText("播放");
        }
    }

    private void syncPlayerProgress() {
        // No updates while the user drags, so the thumb doesn't jump under the finger.
        if (player == null || !playerPrepared || seeking) return;
        if (playerCard == null || playerCard.getVisibility() != View.VISIBLE) return;
        try {
            int dur = (int) player.getDuration();
            if (dur > 0) {
                if (playerSeek.getMax() != dur) playerSeek.setMax(dur);
                playerDuration.setText(clock(dur));
            }
            try {
                // Buffered share of the bar: a max of 120000 ms at 50% gives 60000.
                playerSeek.setSecondaryProgress(playerSeek.getMax() * player.getBufferedPercentage() / 100);
            } catch (Throwable ignored) {
            }

            int pos = (int) player.getCurrentPosition();
            if (pos >= 0) {
                playerSeek.setProgress(pos);
                playerClock.setText(clock(pos));
            }
        } catch (Throwable ignored) {
        }

    }

    private void setFullscreen(boolean full) {
        if (playerCard == null || playerStage == null || topWrap == null) return;
        playerFullscreen = full;
        if (inputWrap != null) inputWrap.setVisibility(full ? View.GONE : View.VISIBLE);
        if (scroller != null) scroller.setVisibility(full ? View.GONE : View.VISIBLE);
        if (full) {
            // The card is moved only if it still sits in flowBox, so a repeated call can't add it
            // twice.
            if (playerCard.getParent() == flowBox) {
                flowBox.removeView(playerCard);
                topWrap.addView(playerCard, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            topWrap.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            playerCard.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            playerStage.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            // -1 means not captured yet. The card's own bottom padding is taken only on the first
            // switch to fullscreen, so later switches don't overwrite it with the nav reserve.
            if (playerCardPadBottom < 0) playerCardPadBottom = playerCard.getPaddingBottom();
            playerCard.setPadding(playerCard.getPaddingLeft(), playerCard.getPaddingTop(),
                    playerCard.getPaddingRight(), navReserve());
            playerFull.setImageDrawable(iconHalo(R.drawable.ic_fullscreen_exit));
            playerFull.setContentDescription("退出全屏");
        } else {
            topWrap.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (flowBox != null && playerCard.getParent() == topWrap) {
                topWrap.removeView(playerCard);
                // Puts the card back at position 1, or at 0 when flowBox is empty.
                flowBox.addView(playerCard, Math.min(1, flowBox.getChildCount()), flowParams());
            }

            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.topMargin = playerCard.getVisibility() == View.VISIBLE ? dp(12) : 0;
            playerCard.setLayoutParams(cp);
            if (playerCardPadBottom >= 0) {
                playerCard.setPadding(playerCard.getPaddingLeft(), playerCard.getPaddingTop(),
                        playerCard.getPaddingRight(), playerCardPadBottom);
            }
            int[] res = stageSize();
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(res[0], res[1]);
            sp.topMargin = dp(8);
            sp.gravity = Gravity.CENTER_HORIZONTAL;
            playerStage.setLayoutParams(sp);
            playerFull.setImageDrawable(iconHalo(R.drawable.ic_fullscreen));
            playerFull.setContentDescription("全屏播放");
        }

        // Posted so the new layout params take effect before the stage is fitted to its size.
        playerStage.post(new Runnable() {
            @Override public void run() {
                adaptStageToNavSoon();
                applyVideoFit();
            }
        });
    }

    /**
     * 3725000 ms gives "1:02:05", 65000 gives "01:05", and a negative value gives "00:00".
     */
    private static String clock(int ms) {
        if (ms < 0) ms = 0;
        int s = ms / 1000;
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int sec = s % 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%02d:%02d", m, sec);
    }

    private void download(int index, final Item itemAtTap) {
        if (baseEmpty()) return;

        final Item item = itemAtTap;
        if (item != null && item.isGallery()) {

            if (playerItem != item) {
                openGallery(index, item);
                // The gallery opens even when another save blocks this one.
                if (saveJobId != null) { host.toastLong("还有一个正在下载，等它完成或先取消"); return; }
                final String pid = parseId;
                host.withWritePermission(new Runnable() {
                    @Override public void run() {
                        // Swap in the parse id captured at tap time, because the permission
                        // callback can run after a newer parse has replaced the field and
                        // beginGallerySave reads the field. The finally block restores it even if
                        // the save throws.
                        String sv = parseId; parseId = pid;
                        try { beginGallerySave(); } finally { parseId = sv; }
                    }
                });
            } else {
                onGalleryDownload();
            }
            return;
        }
        if (parseId == null || parseId.isEmpty()) {
            host.toast("解析结果已失效，请重新解析后再下载");
            return;
        }

        if (!item.hasAudio) {
            host.toastLong("这条结果只有画面、没有声音，存下来是默片。换个候选结果再存。");
            return;
        }
        // Only one save runs at a time.
        if (saveJobId != null) {
            host.toastLong("还有一个正在下载，等它完成或先取消");
            return;
        }

        // Direct downloads use the item's own URL and keep the play URL as proxyUrl. Otherwise the
        // play URL is used and there is no proxy.
        boolean direct = directUsable(item);
        String ext = (item.ext != null && !item.ext.trim().isEmpty()) ? item.ext.trim() : "mp4";
        String t = (item.title != null && !item.title.trim().isEmpty()) ? item.title.trim() : null;

        final String playUrl = host.baseUrl + "/api/video/play?parse_id="
                + enc(parseId) + "&index=" + index;
        final Job job = new Job();
        {
            // Local ids run L1, L2 and so on, unique within this screen instance.
            job.id = "L" + (++localSeq);
            job.title = t;
            // Without a title the name is built from the job id. The extension falls back to mp4.
            job.filename = (t != null) ? (t + "." + ext) : ("灵析助手-" + job.id);
            job.url = direct ? item.directUrl : playUrl;
            job.proxyUrl = direct ? playUrl : null;
            job.directHeaders = direct ? item.directHeaders : null;
            job.index = index;
            job.parseId = parseId;
            job.status = "running";
            // Newest job goes first and is shown before write permission is granted.
            jobs.add(0, job);
            renderJobs();
        }

        host.withWritePermission(new Runnable() {
            @Override public void run() { beginSave(job); }
        });
    }

    private Job findJob(String id) {
        if (id == null) return null;
        for (Job j : jobs) if (id.equals(j.id)) return j;
        return null;
    }

    private void clearFinishedJobs() {
        boolean changed = false;
        for (int i = jobs.size() - 1; i >= 0; i--) {
            Job j = jobs.get(i);
            // Keeps only the job currently being saved; every other job is dropped whatever its
            // status.
            if (j.id != null && j.id.equals(saveJobId)) continue;
            jobs.remove(i);
            changed = true;
        }
        for (int i = records.size() - 1; i >= 0; i--) {
            Job j = jobOf(records.get(i));
            // A record survives only while its matching job is still "running"; records with no
            // job are removed.
            if (j != null && "running".equals(j.status)) continue;
            records.remove(i);
            changed = true;
        }
        saveRecords();
        renderJobs();
        host.toast(changed ? "已清空" : "没有可清空的记录");
    }

    private void renderJobs() {

        syncPlayerActions();
    }

    private Job jobOf(Rec r) {
        if (r == null || r.parseId == null) return null;
        for (Job j : jobs) {
            // A record and a job correspond when both parse id and index match.
            if (r.parseId.equals(j.parseId) && j.index == r.index) return j;
        }
        return null;
    }

    private void rememberRecord(int index, Item item) {
        // Nothing is recorded without an item, a valid index or a live parse id.
        if (item == null || index < 0 || parseId == null || parseId.isEmpty()) return;
        String src = currentSrc();
        long now = System.currentTimeMillis();
        for (Rec r : records) {
            // Same parse id and index updates in place without reordering. Item and title are only
            // filled when missing, while gallery, src and time are always refreshed.
            if (parseId.equals(r.parseId) && r.index == index) {
                if (r.item == null) r.item = item;
                if (r.title == null) r.title = item.title;
                r.gallery = item.isGallery();
                if (src != null) r.src = src;
                r.at = now;
                saveRecords();
                return;
            }
        }
        String title = item.title;
        if (title != null && !title.isEmpty()) {
            // Same index and title under a different parse id counts as a re-parse of the same
            // result: the old record is reused, given the new parse id and moved to the front.
            for (int i = 0; i < records.size(); i++) {
                Rec r = records.get(i);
                if (r.index == index && title.equals(r.title)) {
                    records.remove(i);
                    r.parseId = parseId;
                    r.item = item;
                    if (src != null) r.src = src;
                    r.at = now;
                    records.add(0, r);
                    saveRecords();
                    return;
                }
            }
        }
        Rec rec = new Rec();
        rec.parseId = parseId;
        rec.index = index;
        rec.title = item.title;
        rec.item = item;
        rec.gallery = item.isGallery();
        rec.src = src;
        rec.at = now;
        records.add(0, rec);
        while (records.size() > 20) records.remove(records.size() - 1);
        saveRecords();
    }

    private String currentSrc() {
        if (input == null) return null;
        // Trimmed input text, or null when blank.
        String s = input.getText().toString().trim();
        return s.isEmpty() ? null : s;
    }

    private void saveRecords() {
        if (host.prefs == null) return;
        try {
            JSONArray arr = new JSONArray();
            int n = 0;
            for (Rec r : records) {
                // Records without an item are not written, and loadRecords skips entries without
                // one, so such records never survive a reload.
                if (r == null || r.item == null) continue;
                JSONObject o = new JSONObject();
                // Nulls are stored as "" and emptyToNull turns them back into null on load.
                o.put("parse_id", r.parseId == null ? "" : r.parseId);
                o.put("index", r.index);
                o.put("title", r.title == null ? "" : r.title);
                o.put("src", r.src == null ? "" : r.src);
                o.put("at", r.at);
                o.put("gallery", r.gallery);
                Item it = r.item;
                JSONObject io = new JSONObject();
                io.put("source", it.source == null ? "" : it.source);
                io.put("title", it.title == null ? "" : it.title);
                io.put("cover", it.cover == null ? "" : it.cover);
                io.put("ext", it.ext == null ? "" : it.ext);
                io.put("identifier", it.identifier == null ? "" : it.identifier);
                io.put("err", it.err == null ? "" : it.err);
                io.put("resolved_by", it.resolvedBy == null ? "" : it.resolvedBy);
                io.put("valid", it.valid);
                io.put("has_audio", it.hasAudio);
                o.put("item", io);
                arr.put(o);
                if (++n >= 20) break;
            }
            // apply() writes in the background.
            host.prefs.edit().putString("records_v1", arr.toString()).apply();
        } catch (Throwable ignored) {
        }

    }

    private void loadRecords() {
        if (host.prefs == null) return;
        String s = host.prefs.getString("records_v1", null);
        if (s == null || s.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(s);
            // Loading stops at 20 records even if more are stored.
            for (int i = 0; i < arr.length() && records.size() < 20; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                JSONObject io = o.optJSONObject("item");
                if (io == null) continue;               // 没有候选就不成记录，跳过
                Item it = new Item();
                it.source = emptyToNull(io.optString("source", null));
                it.title = emptyToNull(io.optString("title", null));
                it.cover = emptyToNull(io.optString("cover", null));
                it.ext = emptyToNull(io.optString("ext", null));
                it.identifier = emptyToNull(io.optString("identifier", null));
                it.err = emptyToNull(io.optString("err", null));
                it.resolvedBy = emptyToNull(io.optString("resolved_by", null));
                it.valid = io.optBoolean("valid", false);
                // A missing has_audio loads as true, so older entries are not treated as silent. A
                // missing valid loads as false.
                it.hasAudio = io.optBoolean("has_audio", true);

                Rec r = new Rec();
                r.parseId = emptyToNull(o.optString("parse_id", null));
                r.index = o.optInt("index", -1);
                r.title = emptyToNull(o.optString("title", null));
                r.src = emptyToNull(o.optString("src", null));
                r.at = o.optLong("at", 0L);
                r.gallery = o.optBoolean("gallery", false);
                r.item = it;
                records.add(r);
            }
        } catch (Throwable ignored) {
        }

    }

    private static String emptyToNull(String s) {
        if (s == null) return null;
        s = s.trim();
        // Blank text and the literal text "null" both load as null, so a stored title "null" comes
        // back as null.
        return s.isEmpty() || "null".equals(s) ? null : s;
    }

}
