package com.garnevik.app;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VideoScreen implements Screen {

    // ===== 下载任务 =====
    static final class Job {
        String id, title, url, proxyUrl, parseId, filename;
        Map<String, String> directHeaders; // 原链接下载时带上
        int index = -1;
        String status = ""; // queued / running / done 等
        String error = null;
        double percent = 0, speed = 0;
        /**
         * percent, speed and total are meaningful only when their has* flag is set.
         */
        boolean hasPercent = false, hasSpeed = false, hasTotal = false, gallery = false; int galleryNo = 0;
        boolean galleryLive = false; // 这条 job 是图集里某张的实况视频
        long downloaded = 0, total = 0, lastB = 0, lastT = 0;
    }

    // ===== 持久字段 =====
    private final MainActivity host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private List<Item> items = new ArrayList<>();
    private final List<Job> jobs = new ArrayList<>();
    // 图集保存队列：选中的图按顺序依次保存
    private final List<String> galleryQueueIds = new ArrayList<>();
    /**
     * This is the position in galleryQueueIds while a gallery save is running.
     */
    private int galleryCursor = -1;                 // -1=没在跑

    private String parseId;

    // ===== 保存 =====
    private volatile String saveJobId = null;
    private int localSeq = 0;

    // ===== 图集勾选 =====
    private LinearLayout galleryBox;
    private BitSet gallerySel;

    private View inputWrap;

    // ===== 播放器 =====
    private LinearLayout playerCard;
    private FrameLayout playerStage;
    private SimpleExoPlayer player;
    private boolean playerDisplayAttached = false;
    private boolean playerPrepared = false;
    private String playerName;
    private String playerUrl;
    private Item playerDirectItem;
    private Item playerItem;
    private int playerAttempt = 0;
    private LinearLayout playerOverlay;
    private boolean overlayShown;
    private TextView playerTitle, playerClose, playerPlay, playerClock, playerDuration, playerCount,
            playerDownload, playerHint;
    private ImageView playerFull;
    private boolean playerHasMore = false;
    private String playerAttachTrace = "";
    // 当前播放哪条；-1=不是从结果列表来的
    private int playerIndex = -1;
    private android.widget.SeekBar playerSeek;
    // 视频宽高比，默认 16:9
    private float playerAspect = 16f / 9f;

    /**
     * The ticker reposts itself forever; only ui.removeCallbacks(ticker) stops it.
     */
    private final Runnable ticker = new Runnable() { // 每 500ms 刷新时间/进度
        @Override public void run() { syncPlayerProgress(); ui.postDelayed(this, 500); }
    };

    /** 图集模式：点保存时，把勾选的图片作为队列依次下载 */
    private void onGalleryDownload() {
        if (playerItem == null || playerItem.imageList == null || gallerySel == null
            || gallerySel.cardinality() == 0) {
            host.toast("先在网格里勾选要下载的图片");
            return;
        }
        // Only one save may be in flight, whichever kind it is.
        if (saveJobId != null) { host.toastLong("还有一个正在下载，等它完成或先取消"); return; }
        host.withWritePermission(new Runnable() { @Override public void run() {
            beginGallerySave();
        }});
    }

    /** 图集模式：把勾选的图一个接一个保存，每张一条 Job */
    private void beginGallerySave() {
        if (playerItem == null || playerItem.imageList == null || gallerySel == null) return;
        // galleryCursor stays at -1 while no gallery save is running; any value of 0 or more
        // blocks a second queue.
        if (galleryCursor >= 0) { host.toastLong("图集正在下载中，等它完成或先取消"); return; }
        String albumName = (playerItem.title != null && !playerItem.title.trim().isEmpty()) 
            ? playerItem.title.trim() : "图集";
        int added = 0;
        for (int i = 0; i < playerItem.imageList.size(); i++) {
            if (!gallerySel.get(i)) continue;
            String imgUrl = playerItem.imageList.get(i);
            Job j = new Job();
            // Gallery jobs get local ids "L1", "L2", … from localSeq, which only grows.
            j.id = "L" + (++localSeq);
            j.title = albumName;
            // The number counts selected images, not list positions. Selecting positions 0 and 4
            // names the files "-1" and "-2".
            j.filename = albumName + "-" + (added + 1) + ".jpg";
            j.url = imgUrl;
            j.proxyUrl = null;
            j.directHeaders = playerItem.directHeaders;
            j.index = playerIndex;
            j.parseId = parseId;
            j.gallery = true; j.galleryNo = ++added; j.status = "queued";
            jobs.add(0, j);
            // 这张有实况视频：再排一条实况下载（同名+“.动图.mp4”，按张号配对）
            if (playerItem.hasLive(i)) {
                Job lj = new Job();
                lj.id = "L" + (++localSeq);
                lj.title = albumName;
                // `added` was already incremented for this image, so the live file pairs with it
                // by number. For example, the third selected image of album "A" gives "A-3.jpg"
                // and "A-3.动图.mp4".
                lj.filename = albumName + "-" + (added) + ".动图.mp4";
                lj.url = playerItem.imageLiveList.get(i);
                lj.proxyUrl = null;
                lj.directHeaders = playerItem.directHeaders;
                lj.index = playerIndex; lj.parseId = parseId;
                lj.gallery = true; lj.galleryLive = true; lj.galleryNo = added; lj.status = "queued";
                jobs.add(0, lj);
            }
        }
        // If no selected bit falls inside imageList, nothing was queued, and the previous queue is
        // left untouched.
        if (added == 0) return;
        renderJobs();
        galleryQueueIds.clear();
        // jobs 是头部插入的，收集后反转，队列末尾是第 1 张
        for (Job j : jobs) {
            if (j.gallery && j.index == playerIndex && j.parseId != null && j.parseId.equals(parseId)) {
                galleryQueueIds.add(j.id);
            }
        }
        Collections.reverse(galleryQueueIds);
        advanceGalleryQueue();
    }

    private void onPlayerDownload() {
        if (playerItem == null || playerIndex < 0) {
            host.toast("先解析一个视频再下载");
            return;
        }
        if (!playerItem.hasAudio) {
            host.toastLong("这条结果只有画面、没有声音，存下来是默片。点下面清单里别的结果换一个再存。");
            return;
        }
        Job j = jobForIndex(playerIndex);
        // A job that is done or has failed for this index is retried, not created again. Only a
        // running job falls through to download().
        if (j != null && !"running".equals(j.status)) { retrySave(j); return; }
        download(playerIndex, playerItem);
    }

    /**
     * This matches by index only, and returns the newest job because jobs are head-inserted.
     * Gallery jobs carry the same index, so they can match too.
     */
    private Job jobForIndex(int index) {
        if (index < 0) return null;
        for (Job j : jobs) {
            if (j.index == index && j.id != null) return j;
        }
        return null;
    }

    private boolean alreadyPlaying(int index) {
        // This is true only when the current player URL is the proxy play URL for this index under
        // the current parseId.
        return playerUrl != null && index >= 0 && playerUrl.equals(playUrlFor(index));
    }

    private String playUrlFor(int index) {
        return host.baseUrl + "/api/video/play?parse_id=" + enc(parseId) + "&index=" + index;
    }

    /** 播放器上的条数提示和下载按钮文字 */
    private void syncPlayerActions() {
        if (playerDownload == null) return;
        int validCount = 0;
        for (Item it : items) {
            if (it.valid) validCount++;
        }
        if (playerCount != null) {
            // The badge appears only for a player opened from the result list with more than one
            // valid item. The total shown is items.size(), which includes invalid items. For
            // example, index 2 of 5 shows "第 3 / 5 条".
            playerHasMore = playerIndex >= 0 && validCount > 1;
            if (!playerHasMore) {
                playerCount.setText("");
            } else {
                String by = (playerItem != null && playerItem.resolvedBy != null) ? " · " + playerItem.resolvedBy : "";
                playerCount.setText("第 " + (playerIndex + 1) + " / " + items.size() + " 条" + by);
            }
            applyOverlay();
        }
        String label = "开始下载";
        if (playerItem != null) {
            if (!playerItem.hasAudio) {
                label = "没声音，存不了";
            } else {
                Job j = jobForIndex(playerIndex);
                if (j != null) {
                    if ("running".equals(j.status)) {
                        // The percentage is truncated, so 99.9 shows as 99%.
                        label = j.hasPercent ? "下载中 " + (int) j.percent + "%" : "下载中 " + bytes(j.downloaded);
                    } else {
                        label = "done".equals(j.status) ? "再存一次" : "重试下载";
                    }
                }
            }
        }
        playerDownload.setText(label);
    }

    // 先试原链接，出错再走代理
    private void openPlayer(String name, String url, Item direct) {
        if (playerCard == null || playerStage == null) return;
        hideKeyboard();
        themeSeek();
        // Leaving gallery mode without saving drops the selection.
        if (galleryBox != null && galleryBox.getVisibility() == View.VISIBLE) { // 没保存就走 = 撤选
            galleryBox.setVisibility(View.GONE); gallerySel = null;
            restoreVideoModeViews();
        }
        // The old player is released before the new name, URL and item are stored.
        closePlayerInternal();
        playerName = name != null ? name : "视频";
        playerUrl = url;
        playerDirectItem = direct;
        playerAttempt = 0;
        playerTitle.setText(playerName);
        playerPlay.setText("暂停"); playerClock.setText("00:00"); playerDuration.setText("--:--");
        playerSeek.setMax(1000); playerSeek.setProgress(0);
        playerAspect = 16f / 9f; // 默认横屏；拿到真实尺寸后 applyVideoAspect 再校正
        placePlayerInFlow();
        playerCard.setVisibility(View.VISIBLE);
        hideOverlay();
        if (inputWrap != null) inputWrap.setVisibility(View.VISIBLE);
        applyStageAspect(); applyStageAspectSoon(); // 先按 16:9 铺，再按真实尺寸校正
        // 进来先显示“连接中”，起播后由 onPlaybackStateChanged 隐藏
        if (playerHint != null) { playerHint.setText("正在连接…"); playerHint.setVisibility(View.VISIBLE); }
        beginPlayback();
    }

    private void beginPlayback() {
        // The direct link is tried only on attempt 0. retryViaProxy sets attempt 1, so playback
        // falls back to the proxy at most once, and a proxy error ends with a hint instead of
        // another retry.
        final boolean direct = playerAttempt == 0 && directUsable(playerDirectItem);
        String proxy = playerUrl;
        // 原链接可用：直连 + 原链接的请求头；否则走代理，带 Referer
        Map<String, String> reqHeaders = new HashMap<>();
        String src;
        if (direct) {
            src = playerDirectItem.directUrl;
            if (playerDirectItem.directHeaders != null) reqHeaders.putAll(playerDirectItem.directHeaders);
        } else {
            src = proxy;
            // The proxy path sends only the Referer header; the direct link's headers are not sent
            // here.
            reqHeaders.put("Referer", host.baseUrl + "/");
        }

        // 缓冲：最少/最多 50s，起播不等缓冲，卡顿后缓冲 3s 再续
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(50000, 50000, 0, 3000)
            .build();
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8000).setReadTimeoutMs(8000)
            .setAllowCrossProtocolRedirects(true);
        // Request properties are set only when there is at least one header.
        if (!reqHeaders.isEmpty()) http.setDefaultRequestProperties(reqHeaders);
        DefaultDataSource.Factory dsFactory = new DefaultDataSource.Factory(host, http);

        player = new SimpleExoPlayer.Builder(host).setLoadControl(loadControl).build();
        // USAGE_MEDIA + 音频焦点
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE).build(), true);
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } catch (Throwable ignored) {}
        playerDisplayAttached = false;
        attachDisplayIfPossible("openPlayer");
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    playerPrepared = true;
                    attachDisplayIfPossible("onReady");
                    // 拿到真实视频宽高后按比例校正
                    try {
                        VideoSize vs = player.getVideoSize();
                        if (vs != null && vs.width > 0) applyVideoAspect(vs.width, vs.height);
                    } catch (Throwable ignored) {}
                    try {
                        long dur = player.getDuration();
                        // Before READY the seek bar runs 0..1000 (set in openPlayer); from here it
                        // runs in milliseconds. An unknown duration is C.TIME_UNSET, which is
                        // negative, so the "--:--" placeholder stays.
                        if (dur > 0) { playerSeek.setMax((int) dur); playerDuration.setText(clock((int) dur)); }
                    } catch (Throwable ignored) {}
                    playerPlay.setText(player.isPlaying() ? "暂停" : "播放");
                    if (playerHint != null) playerHint.setVisibility(View.GONE); // 起播了，提示收起
                } else if (state == Player.STATE_ENDED) {
                    // 播完：亮浮层 + 进度归零 + 按钮变“重播”
                    playerPlay.setText("重播");
                    try { playerSeek.setProgress(0); } catch (Throwable ignored) {}
                    playerClock.setText("00:00");
                    showOverlay();
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                // `direct` was captured when this listener was built, so an error is judged by the
                // attempt that raised it. The retry is posted so the failing player is released
                // after this callback returns, not inside it.
                if (direct) { ui.post(new Runnable() { @Override public void run() { retryViaProxy(); }}); }
                else {
                    playerPlay.setText("播放");
                    if (playerHint != null) {
                        boolean shown = playerDisplayAttached;
                        playerHint.setText("这段视频放不出来\n可以点「开始下载」存下来再看"
                            + (shown ? "" : "\n（画面没挂上：" + playerAttachTrace + "）"));
                        playerHint.setVisibility(View.VISIBLE);
                    }
                    host.toastLong("这段视频放不出来（" + (error == null ? "?" : error.errorCode) + "），可以点「开始下载」存下来再看");
                }
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                if (size != null && size.width > 0) applyVideoAspect(size.width, size.height);
            }
        });
        try {
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(dsFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(src)));
            player.setMediaSource(source);
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Throwable e) {
            host.toastLong("播放失败：" + Api.describe(e)); closePlayer(); return;
        }
        // Existing callbacks are removed first, so repeated calls never run two ticker loops.
        ui.removeCallbacks(ticker); ui.postDelayed(ticker, 500);
    }

    private void retryViaProxy() {
        // 原链接放不了：标记为不可用，改走代理
        if (playerDirectItem != null) playerDirectItem.directBad = true;
        playerAttempt = 1;
        closePlayerInternal(); // 只停这次播放器；playerName/Url 保留
        if (playerHint != null) { playerHint.setText("正在连接…"); playerHint.setVisibility(View.VISIBLE); }
        beginPlayback();
    }

    /** 只关播放器实例（重试换入口用），Name/Url/游标保留 */
    private void closePlayerInternal() {
        // The ticker is removed first, so no tick reads the player after it is released.
        ui.removeCallbacks(ticker);
        cancelHide();
        playerPrepared = false;
        detachDisplay();
        if (player != null) {
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    private void closePlayer() {
        closePlayerInternal();
        // The night setting is reapplied here to restore the normal look after the player closes.
        host.setNight(host.nightOn()); // 按当前夜间设置恢复外观
        themeSeek();                    // seek 条重新按当前夜间着色
        playerUrl = null;
        playerIndex = -1;
        playerItem = null;
        setFullscreen(false);            // 收起播放器时退出全屏
        if (playerCard != null) playerCard.setVisibility(View.GONE);
        if (inputWrap != null) inputWrap.setVisibility(View.VISIBLE);
        setInputCompact(false); // 播放器走后输入框恢复
        if (playerPlay != null) playerPlay.setText("播放");
        syncPlayerActions(); renderResults(); renderJobs();
    }

    /** seek 条着色：进度和滑块用蓝色，底槽按夜间切换。部分系统会拒绝着色，所以包 try/catch。 */
    private void themeSeek() {
        if (playerSeek == null) return;
        try {
            playerSeek.setProgressTintList(ColorStateList.valueOf(0xFF2F7BF6));
            playerSeek.setThumbTintList(ColorStateList.valueOf(0xFF2F7BF6));
            playerSeek.setProgressBackgroundTintList(ColorStateList.valueOf(MainActivity.night ? 0x40FFFFFF : 0x332563EB));
        } catch (Throwable ignored) {}
    }

    /** 浮层文本钮：透明底 + ripple，白字加阴影保证可读 */
    private TextView overlayChip(String label) {
        TextView v = new TextView(host);
        v.setText(label);
        v.setTextSize(11.5f);
        v.setTextColor(0xFFFFFFFF);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        v.setMinimumHeight(dp(40));
        int pad = dp(8);
        v.setPadding(pad, 0, pad, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(0);
        // A radius of half the minimum height gives a pill shape while the chip is at its minimum
        // height.
        bg.setCornerRadius(dp(40) / 2f);
        v.setBackground(host.ripple(bg, 0x33FFFFFF));
        v.setShadowLayer(dp(6), 0f, dp(2), 0xCC000000);
        return v;
    }

    private GradientDrawable ghostPlate(int shape) { // 透明底板
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(shape);
        gd.setColor(0);
        return gd;
    }

    /** 浮层图标：包一层光晕 */
    private Drawable iconHalo(int resId) {
        Drawable d = host.getResources().getDrawable(resId, host.getTheme()).mutate();
        // The halo is at least 2 px wide, even on low-density screens.
        return new Halo(d, Math.max(2, dp(1.5f)));
    }

    /** 浮层里等分宽度的一格 */
    private void overlayCell(TextView v) {
        // Zero width with weight 1 gives every cell an equal share of the row.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        playerOverlay.addView(v, p);
    }

    /** 按 overlayShown 显示/隐藏浮层上的控件 */
    private void applyOverlay() {
        if (playerOverlay != null) playerOverlay.setVisibility(overlayShown ? View.VISIBLE : View.GONE);
        if (playerClose != null) playerClose.setVisibility(overlayShown ? View.VISIBLE : View.GONE);
        if (playerFull != null) playerFull.setVisibility(overlayShown ? View.VISIBLE : View.GONE);
        // 条数提示：只有多条时才显示
        if (playerCount != null) playerCount.setVisibility((overlayShown && playerHasMore) ? View.VISIBLE : View.GONE);
    }

    private void toggleOverlay() {
        if (overlayShown) fadeOutOverlay(); else showOverlay();
    }
}
