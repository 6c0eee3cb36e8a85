/*
 * Turns pasted share links into playable and savable media: it sends each link to the backend
 * parse endpoint through a fixed chain of modes, lists the returned items, plays a chosen item in
 * an embedded ExoPlayer stage, shows image sets as a selectable grid, and copies videos and images
 * into a DCIM subfolder through MediaStore or plain files. A single link runs the chain in runStep
 * and finishParse; two or more links go through the batch workers in runBatchWorker and
 * runBatchStep. The gen counter is shared by both paths, and any callback carrying an older value
 * is dropped. Saves run on background threads, and saveJobId allows only one at a time; gallery
 * saves are chained through galleryQueueIds and galleryCursor. History records are kept in
 * preferences as JSON, and a record older than REC_TTL_MS is parsed again from its stored link
 * before it is played or saved.
 */
package com.garnevik.app;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen the host activity shows for video links. The host drives it through view(), onShow(),
 * onHide(), refresh() and onBack(). All views are built lazily the first time view() runs, and
 * every render method returns early while its target view is still null.
 */
final class VideoScreen implements Screen {

    /**
     * Child index in flowBox where the player card goes. The status text sits at index 0, so the
     * card follows it; every insert clamps this to the current child count.
     */
    private static final int FLOW_PLAYER_AT = 1;
    /**
     * Preference flag set the first time a batch starts, so the batch hint toast shows only once
     * per install.
     */
    private static final String KEY_BATCH_TIP = "batch_tip_shown";

    /**
     * Pasting more links than this trims the list to the first 30, and a toast says so.
     */
    private static final int BATCH_MAX = 30;
    /**
     * Number of worker chains startBatch starts. Each chain takes one entry at a time, so at most
     * two links are being parsed together.
     */
    private static final int BATCH_WORKERS = 2;
    /**
     * Upper bound on busy-backend retries per batch entry. With the shift in runBatchStep the
     * waits are 2 s, 4 s and 8 s.
     */
    private static final int BUSY_MAX_RETRY = 3;

    /**
     * How many follow-up passes scheduleAdapt may run while each pass keeps changing stageRoom.
     * This stops resize feedback from looping forever.
     */
    private static final int ADAPT_CHAIN = 12;
    /**
     * ARGB colors. The red, green and soft-blue values are package-visible; the rest are used only
     * inside this class.
     */
    static final int C_BAD = 0xFFD92D3F;
    private static final int C_BAR_BG = 0x332563EB;
    static final int C_OK = 0xFF0E9F6E;
    static final int C_SOFT = 0x142563EB;
    private static final int C_STAGE = 0xFF0B1220;
    private static final int C_WARN = 0xFFB45309;
    /**
     * Delay before the control overlay fades out on its own. The timer is only armed while the
     * video is actually playing.
     */
    private static final int OVERLAY_HIDE_MS = 4000;
    /**
     * Timeout passed with every parse request. A single link can send up to three such requests,
     * one per mode in CHAIN.
     */
    private static final int PARSE_TIMEOUT_MS = 60000;
    /**
     * 1,500,000 ms is 25 minutes. Records older than this count as stale, and stale records are
     * parsed again from their stored link.
     */
    private static final long REC_TTL_MS = 1500000L;
    /**
     * Height-to-width ratio of the stage, 9/16, so the default stage is a 16:9 landscape box.
     */
    private static final float STAGE_BAND = 0.5625F;
    /**
     * The stage height is capped at 58% of the screen height. For example, a 2340 px tall screen
     * allows at most 1357 px.
     */
    private static final float STAGE_MAX_RATIO = 0.58F;
    /**
     * Minimum stage height in dp, enforced by both stageSize and adaptStageToNav.
     */
    private static final int STAGE_MIN_DP = 96;
    // 解析通道依次尝试的顺序
    private static final String[] CHAIN = {"fast", "ytdlp", "deep"};
    /**
     * Assumed aspect ratio until the player reports the real video size through applyVideoAspect.
     */
    private static final float ASPECT_FALLBACK = 16f / 9f;
    /**
     * Values of recFilter in the records dialog: show every record, or only records whose job is
     * done.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_DONE = 1;

    /**
     * The owning activity. It supplies view factories, preferences, the base URL, toasts, the busy
     * indicator and the write-permission gate.
     */
    private final MainActivity host;

    /**
     * Converts dp to pixels through the host. Every size in this class passes through here, so the
     * stage examples below assume a density of 3, where dp(16) is 48 px.
     */
    private int dp(float v) {
        return host.dp(v);
    }

    /**
     * One save task row. Single videos create a job in "running" state; gallery images and live
     * clips start as "queued". The pair parseId and index links a job back to its parse result and
     * to history records in jobOf.
     */
    static final class Job {
        String id;
        String filename;
        String error;
        String status = "";  // queued / running / done / failed
        /**
         * Percent from 0 to 100. It is meaningful only while hasPercent is set, which requires a
         * known content length.
         */
        double percent;
        boolean hasPercent;
        /**
         * Bytes written so far and the content length, where total stays 0 when the server sends
         * none.
         */
        long downloaded;
        long total;
        boolean hasTotal;
        double speed;  // 字节/秒，存的时候算一份自己测的
        boolean hasSpeed;
        /**
         * Position of the source item in the parse result. It stays -1 until set; jobForIndex and
         * jobOf match on it.
         */
        int index = -1;
        boolean gallery;
        boolean galleryLive;  // 这条 job 是图集里某张的实况视频
        /**
         * 1-based number of the picture within the selection being saved. A live clip shares the
         * number of the image it belongs to.
         */
        int galleryNo;
        String parseId;
        String title;
        String url;
        Map<String, String> directHeaders;  // 原链接下载时带上
        /**
         * Byte count and wall-clock time at the previous progress report. postSaveProgress uses
         * them to measure speed between reports.
         */
        long lastB;
        long lastT;
        /**
         * Proxy play URL tried when the direct URL answers with anything but 200. saveStream
         * clears it, and the direct headers, once it switches to the proxy.
         */
        String proxyUrl;
    }

    /**
     * One link in a batch. Its state goes from QUEUED to RUNNING to OK or FAILED; cancelParse
     * forces any unfinished entry to FAILED with a cancel message.
     */
    static final class BatchEntry {
        static final int QUEUED = 0;
        static final int RUNNING = 1;
        static final int OK = 2;
        static final int FAILED = 3;

        String url;
        String source;  // 命中通道
        int state = QUEUED;
        String parseId;  // 成功时保存的 parse_id
        String err;  // 失败原因
        String title;  // 解析成功后取第一条有效项的 title
        List<Item> items;  // 成功时保存的结果列表（用于点「放这条/下载」）
        int busyRetry;  // 后端「解析繁忙」时的重试次数（指数退避，上限 3）
    }

    /**
     * A history entry, saved by saveRecords and read back by loadRecords. The at field is the
     * last-used time in milliseconds, and it drives staleness.
     */
    static final class Rec {
        String parseId;
        String title;
        String src;
        long at;
        int index = -1;
        boolean gallery;
        Item item;
    }

    /**
     * Preference key holding the records as a JSON array string, newest first.
     */
    private static final String KEY_RECORDS = "records_v1";
    /**
     * Cap on history length. rememberRecord trims the list to this size, and saveRecords and
     * loadRecords stop after this many.
     */
    private static final int REC_MAX = 20;

    static final String GALLERY_ALBUM = "\u7075\u6790\u52a9\u624b";

    /**
     * Cached root, so repeated view() calls return the same tree.
     */
    private View root;
    /**
     * Fixed column above the scroller. It holds the input card and, while fullscreen, the player
     * card too.
     */
    private LinearLayout topWrap;
    /**
     * Scrollable column holding the status line, the player card, the results and the save jobs,
     * in that order.
     */
    private LinearLayout flowBox;
    private View inputWrap;
    private LinearLayout inputCard;

    private LinearLayout inputHead;

    private LinearLayout inputActions;

    private TextView inputClear;

    private View inputSpacer;

    private EditText input;
    private TextView parseBtn;
    private LinearLayout resultsBox;
    private LinearLayout jobsBox;  // 保存任务卡片
    private LinearLayout galleryBox;

    private LinearLayout galleryGrid;

    private TextView galleryInfo;  // 统计："共 N 张 · 已选 M 张"

    private TextView galleryDownload;  // 下载按钮

    /**
     * Null whenever no gallery is open. Bit i is set when image i is selected.
     */
    private BitSet gallerySel;  // 选中的图索引

    // 手动解析进度（"解析中…"条）
    private TextView statusText;
    /**
     * Its layout changes trigger adaptStageToNavSoon, and it is hidden while fullscreen.
     */
    private ScrollView scroller;

    /**
     * Non-null only while the clipboard is being watched, which also stops watchClipboard from
     * registering twice.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    /**
     * Id of the job currently being written, or null when none is. Save threads compare it on
     * every chunk, and clearing it is how a save is cancelled; volatile makes that change visible
     * to them.
     */
    private volatile String saveJobId;
    /**
     * True from the start of a single or batch parse until it finishes or is cancelled. It also
     * decides whether the parse button starts or cancels.
     */
    private boolean parsing;
    private int gen;  // 解析代数，代数不一致的回调直接丢弃
    /** 当前解析 id（与 base 一起拼播放 URL） */
    private String parseId;
    /**
     * Current result list. Play URLs and jobs address items by their position in this list
     * together with parseId.
     */
    private List<Item> items = new ArrayList<>();
    private String phase = "idle";  // idle / fast / ytdlp / deep / batch
    private String notice;  // 错误提示 / 空结果提示（显示在结果区顶部）
    // 没拿到可用直链时留下的最后一次结果 / 错误
    private List<Item> lastAttempt;
    /**
     * Parse id that goes with lastAttempt, restored by finishParse when no mode yields a valid
     * item.
     */
    private String lastAttemptId;
    /**
     * Error text from the last mode only. finishParse shows it when no items came back at all.
     */
    private String lastAttemptError;
    /**
     * Clipboard text seen most recently. The listener ignores changes whose text equals it.
     */
    private String lastClip;
    /**
     * Counter for local job ids, which come out as "L1", "L2" and so on.
     */
    private int localSeq;
    private long elapsedMs;  // 累计耗时（每步 data.elapsed_ms 相加，展示用）

    /**
     * Save jobs, newest first, because every add inserts at index 0.
     */
    private final List<Job> jobs = new ArrayList<>();
    /**
     * History records, newest first.
     */
    private final List<Rec> records = new ArrayList<>();
    /** 串行下载图集/直播图到相册：每颗传完回调里再轮到下一颗。 */
    private final List<String> galleryQueueIds = new ArrayList<>();
    /**
     * While the queue runs, this is the index in galleryQueueIds of the job being saved.
     */
    private int galleryCursor = -1;  // -1=没在跑

    private LinearLayout playerCard;

    private FrameLayout playerStage;
    private TextureView playerTexture;
    /**
     * Surface wrapping the TextureView's SurfaceTexture. It is released and rebuilt on every
     * attach and released on detach.
     */
    private Surface playerSurface;
    private TextView playerHint;
    private TextView playerClose;
    private TextView playerCount;

    private TextView playerPlay;

    private ImageView playerFull;

    private LinearLayout playerOverlay;

    private LinearLayout ctlRow;

    private TextView playerTitle;
    private TextView playerClock;
    private SeekBar playerSeek;
    private TextView playerDuration;
    private TextView playerDownload;
    private SimpleExoPlayer player;
    /**
     * Set on the first STATE_READY. Play, pause, nudge and the progress ticker do nothing until it
     * is true.
     */
    private boolean playerPrepared;
    /**
     * Proxy play URL of the item on screen, or null when the card is closed. alreadyPlaying
     * compares against it, and long-press hands it to the full player.
     */
    private String playerUrl;
    private String playerName;
    private Item playerItem;
    /**
     * Item whose directUrl beginPlayback tries first, while playerAttempt is 0.
     */
    private Item playerDirectItem;
    /** -1 / null 表示未播放 */
    private int playerIndex = -1;
    /**
     * True when something is playing and more than one item is valid. Only then is the count badge
     * shown.
     */
    private boolean playerHasMore;
    /**
     * 0 means the first attempt, which goes direct when directUsable allows it; 1 means
     * retryViaProxy has switched to the proxy.
     */
    private int playerAttempt;
    /**
     * Card bottom padding saved on the first fullscreen entry and restored when leaving; -1 until
     * saved.
     */
    private int playerCardPadBottom = -1;
    private float playerAspect = ASPECT_FALLBACK;
    private boolean overlayShown;
    private String srcOverride;  // 非空时记录用这个来源代替当前输入
    private String parseUrl;     // 单条解析的链接，各通道都解析它
    /**
     * True while the user drags the seek bar, so the ticker does not overwrite the thumb under the
     * finger.
     */
    private boolean seeking;
    private boolean playerFullscreen;
    /**
     * Stage height limit found by adaptStageToNav. At -1 or 0 it does not apply; stageSize uses it
     * when positive.
     */
    private int stageRoom = -1;
    /**
     * Guards against stacking more than one delayed adapt pass.
     */
    private boolean adaptQueued = false;
    /**
     * Remaining follow-up adapt passes. adaptStageToNavSoon resets it to ADAPT_CHAIN.
     */
    private int adaptChain = 0;
    private List<BatchEntry> batch;
    /**
     * Batch entries finished either way, shown in the busy text.
     */
    private int batchDone;

    /**
     * With pendingRec, makes finishParse save the matched item instead of playing it.
     */
    private boolean pendingDownload;
    private Rec pendingRec;  // 重新解析期间记住的历史条，解析完接着播放/下载
    /**
     * Active filter in the records dialog. It keeps its value between dialog openings.
     */
    private int recFilter;

    /**
     * Label of the last surface attach attempt. The error hint shows it when no surface was ever
     * attached.
     */
    private String playerAttachTrace = "";

    private boolean playerDisplayAttached;

    /**
     * Main-thread handler. Save threads and thumbnail threads reach the UI only through posts to
     * it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the seek bar and clock every 500 ms. It keeps reposting itself until
     * closePlayerInternal removes it, and beginPlayback starts it again.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            syncPlayerProgress();
            ui.postDelayed(this, 500L);
        }
    };
    // 浮层显示且正在播放时淡出
    private final Runnable overlayHider = new Runnable() {
        @Override
        public void run() {
            // The overlay may have been hidden or playback paused during the 4 s wait, so both are
            // checked again before fading.
            if (!overlayShown) return;
            if (player != null && playerPrepared && player.isPlaying()) {
                fadeOutOverlay();
            }
        }
    };

    /**
     * Stores the host only; no views exist until view() runs.
     */
    VideoScreen(MainActivity host) {
        this.host = host;
    }

    /**
     * Builds the tree once. The pinned input card goes on top and the weighted scroller below it.
     * Records are loaded before the first render, so history-based state is present right away.
     */
    @Override
    public View view() {
        if (root != null) return root;
        LinearLayout root = host.col();
        root.setBackground(null);

        // 顶部固定区:输入卡片,不随滚动
        topWrap = host.col();
        topWrap.setPadding(dp(16), dp(12), dp(16), 0);
        inputWrap = buildInputCard();
        topWrap.addView(inputWrap, host.wide(0, 0));
        root.addView(topWrap, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 下方可滚动区:状态文字、播放器卡、结果列表;底部留出导航栏空间
        scroller = new ScrollView(host);
        scroller.setClipToPadding(false);
        flowBox = host.col();
        // Bottom padding of navReserve, 96 dp, keeps the last card scrollable above the bottom
        // navigation area.
        flowBox.setPadding(dp(16), dp(8), dp(16), navReserve());
        statusText = host.bodyText("");
        statusText.setTextSize(13);
        statusText.setTextColor(MainActivity.skin(0xFF55678A));
        statusText.setVisibility(View.GONE);
        flowBox.addView(statusText, host.wrap(12));

        playerCard = buildPlayerCard();
        playerCard.setVisibility(View.GONE);
        // At this point flowBox holds only the status text, so the index clamps to 1 and the card
        // lands right after it.
        flowBox.addView(playerCard, Math.min(FLOW_PLAYER_AT, flowBox.getChildCount()), flowParams());

        resultsBox = host.col();
        flowBox.addView(resultsBox, host.wide(4, 0));
        jobsBox = host.col();
        flowBox.addView(jobsBox, host.wide(4, 0));

        scroller.addView(flowBox,
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(scroller, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // 滚动区或播放器卡尺寸变化时重新适配舞台
        scroller.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v,
                    int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                adaptStageToNavSoon();
            }
        });
        playerCard.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v,
                    int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                adaptStageToNavSoon();
            }
        });

        this.root = root;
        // Records must be in memory before renderJobs, because job and record views both read
        // them.
        loadRecords();
        renderResults();
        renderJobs();
        return this.root;
    }

    // 播放器卡:标题、舞台(画面 + 浮层控件)、相册区、进度条、下载按钮
    private LinearLayout buildPlayerCard() {
        // The card stacks the title row, stage, gallery box, progress row and download row. Their
        // order matters to applyStageAspect and setFullscreen, which replace the stage's
        // LinearLayout params.
        LinearLayout card = host.card(16);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));

        LinearLayout header = host.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        playerTitle = host.bodyText("");
        playerTitle.setTextColor(MainActivity.skin(0xFF14213A));
        playerTitle.setTextSize(13);
        playerTitle.setTypeface(playerTitle.getTypeface(), Typeface.BOLD);
        playerTitle.setSingleLine(false);
        playerTitle.setMaxLines(2);
        playerTitle.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(playerTitle, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(header, host.wrap(0));

        // 舞台:圆角裁剪的容器 + TextureView 画面
        playerStage = new FrameLayout(host);
        playerStage.setBackground(host.solid(C_STAGE, 16));
        // Rounded clipping is best effort; if the outline calls throw, the stage simply stays
        // unclipped.
        try {
            playerStage.setClipToOutline(true);
            playerStage.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        } catch (Throwable ignored) { }
        playerTexture = new TextureView(host);
        // Attaches the player to the texture whenever the surface appears or changes size, and
        // drops it when the surface goes away. Returning true from onSurfaceTextureDestroyed lets
        // the TextureView release the SurfaceTexture itself.
        playerTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                attachDisplay(st, "surfaceAvailable");
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                attachDisplay(st, "surfaceSizeChanged");
            }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                detachDisplay();
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) { }
        });
        playerStage.addView(playerTexture, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        playerHint = new TextView(host);
        // Shown over the black stage until STATE_READY hides it; after a final playback error it
        // carries the error text.
        playerHint.setText("正在连接…");
        playerHint.setTextColor(0x99FFFFFF);
        playerHint.setTextSize(13);
        playerHint.setGravity(Gravity.CENTER);
        playerHint.setClickable(false);
        playerHint.setFocusable(false);
        playerStage.addView(playerHint, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 左上角关闭按钮
        playerClose = new TextView(host);
        playerClose.setText("×");
        playerClose.setTextSize(17);
        playerClose.setTextColor(0xFFFFFFFF);
        playerClose.setTypeface(playerClose.getTypeface(), Typeface.BOLD);
        playerClose.setGravity(Gravity.CENTER);
        playerClose.setContentDescription("收起");
        // ghostPlate gives a transparent oval, so only the ripple and the text shadow make the
        // button visible over video.
        playerClose.setBackground(
            host.ripple(ghostPlate(GradientDrawable.OVAL), 0x33FFFFFF));
        playerClose.setShadowLayer(dp(6), 0f, dp(2), 0xCC000000);
        playerClose.setOnClickListener(v -> closePlayer());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(40), dp(40));
        closeLp.gravity = Gravity.START | Gravity.TOP;
        closeLp.topMargin = 0;
        closeLp.leftMargin = 0;
        playerStage.addView(playerClose, closeLp);
        // Children added later to the stage draw above the texture; bringToFront keeps the close
        // button on top of the overlay row added afterwards.
        playerClose.bringToFront();

        // 顶部居中的计数角标
        playerCount = host.bodyText("");
        playerCount.setTextSize(11.5f);
        playerCount.setTextColor(0xFFFFFFFF);
        playerCount.setSingleLine(true);
        playerCount.setEllipsize(TextUtils.TruncateAt.END);
        playerCount.setShadowLayer(dp(4), 0f, dp(1), 0x99000000);
        // The badge may take half the stage width, but never less than 80 dp.
        playerCount.setMaxWidth(Math.max(dp(80), stageWidth() / 2));
        FrameLayout.LayoutParams countLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        countLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        countLp.topMargin = dp(8);
        playerStage.addView(playerCount, countLp);

        // 浮层控件:快退 / 播放暂停 / 快进
        playerPlay = overlayChip("暂停");
        playerPlay.setContentDescription("播放或暂停");
        // Each control tap restarts the fade timer through keepOverlayAwake, so the controls stay
        // up while being used.
        playerPlay.setOnClickListener(v -> { togglePlay(); keepOverlayAwake(); });

        TextView back10 = overlayChip("−10s");
        back10.setContentDescription("快退 10 秒");
        // Seeks back 10,000 ms; nudge clamps the target to the start of the video.
        back10.setOnClickListener(v -> { nudge(-10_000); keepOverlayAwake(); });
        TextView fwd10 = overlayChip("+10s");
        fwd10.setContentDescription("快进 10 秒");
        fwd10.setOnClickListener(v -> { nudge(10_000); keepOverlayAwake(); });

        // 右上角全屏按钮
        playerFull = new ImageView(host);
        playerFull.setImageDrawable(iconHalo(R.drawable.ic_fullscreen));
        playerFull.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        playerFull.setPadding(dp(8), dp(8), dp(8), dp(8));
        playerFull.setContentDescription("全屏播放");
        playerFull.setBackground(
            host.ripple(ghostPlate(GradientDrawable.OVAL), 0x33FFFFFF));
        // Toggles fullscreen from whatever the current flag is; setFullscreen swaps the icon and
        // description.
        playerFull.setOnClickListener(v -> { setFullscreen(!playerFullscreen); keepOverlayAwake(); });

        playerOverlay = new LinearLayout(host);
        playerOverlay.setOrientation(LinearLayout.HORIZONTAL);
        playerOverlay.setGravity(Gravity.CENTER_VERTICAL);
        overlayCell(back10);
        overlayCell(playerPlay);
        overlayCell(fwd10);
        FrameLayout.LayoutParams ovLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ovLp.gravity = Gravity.BOTTOM;
        ovLp.bottomMargin = 0;
        playerStage.addView(playerOverlay, ovLp);
        playerOverlay.bringToFront();

        FrameLayout.LayoutParams fsLp = new FrameLayout.LayoutParams(dp(40), dp(40));
        fsLp.gravity = Gravity.END | Gravity.TOP;
        fsLp.topMargin = 0;
        fsLp.rightMargin = 0;
        playerStage.addView(playerFull, fsLp);
        playerFull.bringToFront();

        // Initial stage size. The same computation runs again in applyStageAspect whenever
        // stageRoom or the screen changes.
        int[] stageDim = stageSize();
        LinearLayout.LayoutParams stageLp = new LinearLayout.LayoutParams(
            stageDim[0], stageDim[1]);
        stageLp.topMargin = dp(8);
        stageLp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(playerStage, stageLp);

        // 相册区,默认隐藏
        galleryBox = new LinearLayout(host);
        galleryBox.setOrientation(LinearLayout.VERTICAL);
        galleryBox.setVisibility(View.GONE);
        card.addView(galleryBox, host.wide(8, 0));

        // 进度行:当前时间 | 进度条 | 总时长
        LinearLayout ctl = host.row();
        ctl.setGravity(Gravity.CENTER_VERTICAL);
        ctlRow = ctl;

        playerClock = host.bodyText("00:00");
        playerClock.setTextSize(11.5f);
        playerClock.setTextColor(MainActivity.skin(0xFF55678A));
        LinearLayout.LayoutParams clockLp = host.wrap(0);
        clockLp.leftMargin = dp(8);
        ctl.addView(playerClock, clockLp);

        playerSeek = new SeekBar(host);
        // A placeholder of 1000 until the duration is known. After that the max becomes the
        // duration in ms, so progress values are positions in ms.
        playerSeek.setMax(1000);
        playerSeek.setSplitTrack(false);
        playerSeek.setMinimumHeight(dp(40));
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(0xFF2F7BF6);
        thumb.setSize(dp(16), dp(16));
        try {
            playerSeek.setThumb(thumb);
        } catch (Throwable ignored) { }
        themeSeek();
        // While dragging, only the clock follows the thumb. The actual seek happens once on
        // release, and the seeking flag keeps the ticker from fighting the drag.
        playerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int pr, boolean fromUser) {
                if (fromUser) playerClock.setText(clock(pr));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { seeking = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                seeking = false;
                // Valid as a position because the max was set to the duration in ms when playback
                // became ready.
                try { if (player != null) player.seekTo(sb.getProgress()); }
                catch (Throwable ignored) { }
            }
        });
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        seekLp.leftMargin = dp(8);
        seekLp.rightMargin = dp(8);
        ctl.addView(playerSeek, seekLp);

        playerDuration = host.bodyText("--:--");
        playerDuration.setTextSize(11.5f);
        playerDuration.setTextColor(MainActivity.skin(0xFF55678A));
        LinearLayout.LayoutParams durLp = host.wrap(0);
        durLp.leftMargin = dp(8);
        ctl.addView(playerDuration, durLp);
        card.addView(ctl, host.wide(8, 0));

        // 底行居中的下载按钮
        FrameLayout dlRow = new FrameLayout(host);
        // The label is rewritten by syncPlayerActions to follow the job state.
        playerDownload = host.chipButtonMini("开始下载", 0xFFFFFFFF, 0, 0);
        playerDownload.setLetterSpacing(0.1f);
        playerDownload.setPadding(dp(24), dp(8), dp(24), dp(8));
        playerDownload.setBackground(
            host.ripple(host.gradLR(0xFF1E3FBF, 0xFF2F7BF6, MainActivity.R_CHIP), 0x33FFFFFF));
        playerDownload.setOnClickListener(v -> onPlayerDownload());
        FrameLayout.LayoutParams dlLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dlLp.gravity = Gravity.CENTER;
        dlRow.addView(playerDownload, dlLp);
        card.addView(dlRow, host.wide(8, 0));

        // A tap toggles the overlay; a long press is handled separately below.
        playerStage.setOnClickListener(v -> toggleOverlay());
        // 长按舞台:暂停并在独立播放页打开
        playerStage.setOnLongClickListener(v -> {
            if (playerUrl == null || playerUrl.isEmpty()) return false;
            pausePlayer();
            // Hands the title, the proxy play URL and the base URL with a trailing slash to the
            // separate player page.
            PlayerActivity.start(host, playerName, playerUrl, host.baseUrl + "/");
            return true;
        });

        // 卡片重新布局时,舞台尺寸与计算值不一致则重新套用比例
        card.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v,
                    int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                if (playerFullscreen) return;
                if (playerStage == null || playerCard == null) return;
                if (playerCard.getVisibility() != View.VISIBLE) return;
                int[] sd = stageSize();
                ViewGroup.LayoutParams lp = playerStage.getLayoutParams();
                // Applying new params only when the size really differs stops this listener from
                // causing another layout pass that calls it again.
                if (lp != null && lp.width == sd[0] && lp.height == sd[1]) return;
                applyStageAspect();
            }
        });

        // The card starts with the controls hidden until the user taps the stage.
        hideOverlay();
        return card;
    }

    /**
     * Params for the card while it sits in flowBox: full width, natural height, 12 dp gap above.
     */
    private LinearLayout.LayoutParams flowParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(12);
        return p;
    }

    // 把播放器卡放回 flowBox 的 FLOW_PLAYER_AT 位置
    private void placePlayerInFlow() {
        if (playerCard == null || flowBox == null) return;
        // Already in flowBox means nothing to do. Otherwise it is detached from topWrap, where
        // fullscreen put it, before being re-added at the usual index.
        if (playerCard.getParent() == flowBox) return;
        if (playerCard.getParent() instanceof ViewGroup) {
            ((ViewGroup) playerCard.getParent()).removeView(playerCard);
        }
        flowBox.addView(playerCard,
            Math.min(FLOW_PLAYER_AT, flowBox.getChildCount()), flowParams());
    }

    /**
     * Posted so the card's top is read after layout. The target is 12 dp above the card, clamped
     * at 0.
     */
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
        // Screen width minus 16 dp of flowBox padding and 16 dp of card padding on each side. For
        // example, 1080 px at density 3 gives 1080 − 96 − 96 = 888 px.
        return host.getResources().getDisplayMetrics().widthPixels - dp(16) * 2 - dp(16) * 2;
    }

    private int navReserve() {
        // 88 dp plus an 8 dp gap, which is 288 px at density 3.
        return dp(88) + dp(8);
    }

    /**
     * Starts from the full stage width and its 16:9 height, caps the height by the screen ratio,
     * the minimum and stageRoom, then narrows the width to keep 16:9. For example, width 888 gives
     * height 500; with stageRoom 400 the height becomes 400 and the width round(400 / 0.5625) =
     * 711, so the result is 711 × 400.
     */
    private int[] stageSize() {
        int w = stageWidth();
        int h = Math.round(w * STAGE_BAND);
        int screen = host.getResources().getDisplayMetrics().heightPixels;
        int base = Math.round(screen * STAGE_MAX_RATIO);
        int cap = Math.max(dp(STAGE_MIN_DP), base);
        h = Math.max(dp(STAGE_MIN_DP), Math.min(h, cap));
        if (stageRoom > 0) h = Math.max(dp(STAGE_MIN_DP), Math.min(h, stageRoom));
        int fitW = Math.max(dp(STAGE_MIN_DP), Math.round(h / STAGE_BAND));
        w = Math.min(w, fitW);
        return new int[]{w, h};
    }

    private void applyStageAspect() {
        // In fullscreen the stage is sized by layout weight instead, so this is skipped.
        if (playerStage == null || playerFullscreen) return;
        int[] d = stageSize();
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(d[0], d[1]);
        sp.topMargin = dp(8);
        sp.gravity = Gravity.CENTER_HORIZONTAL;
        playerStage.setLayoutParams(sp);
        applyVideoFit();
    }

    /**
     * Letterboxes the texture inside the stage. For example, a 711 × 400 stage with a 9:16 video
     * gives fh = 1264, which exceeds 400, so the texture becomes 225 × 400, centered. In
     * fullscreen the real stage size is used and nothing happens before the first layout.
     */
    private void applyVideoFit() {
        if (playerStage == null || playerTexture == null) return;
        int sw;
        int sh;
        if (playerFullscreen) {
            sw = playerStage.getWidth();
            sh = playerStage.getHeight();
            if (sw <= 0 || sh <= 0) return;
        } else {
            int[] d = stageSize();
            sw = d[0];
            sh = d[1];
        }
        // The 0.2 floor keeps the computed height finite if the aspect were ever below that.
        float ar = Math.max(0.2f, playerAspect);
        int fw = sw, fh = Math.round(fw / ar);
        if (fh > sh) {
            fh = sh;
            fw = Math.round(fh * ar);
        }
        playerTexture.setLayoutParams(new FrameLayout.LayoutParams(fw, fh, Gravity.CENTER));
    }

    /**
     * Posted so both the nav check and the resize run after the current layout pass has placed the
     * card.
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
     * Shrinks or regrows the stage so the card's bottom edge plus 12 dp stays above a band 72 dp
     * tall at the bottom of the screen. For example, with screen height 2340 the band starts at
     * 2124; if the card top is 600 and its height 1700, needed is 2336 and over is 212. With a 500
     * px stage the proposal is min(500, 288) = 288, which also equals the floor.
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
        int byAspect = Math.round(stageWidth() * STAGE_BAND);
        // When over is negative there is spare room, so the proposal grows back toward the 16:9
        // height but never past it.
        int proposed = Math.min(byAspect, curH - over);
        proposed = Math.max(dp(STAGE_MIN_DP), proposed);
        // A dead band of ±3 px absorbs rounding, so a near fit does not trigger another resize.
        if (over > -4 && over < 4) return;
        // An unchanged limit needs no relayout, and leaving stageRoom equal also tells
        // scheduleAdapt to stop chaining.
        if (proposed == stageRoom) return;
        Log.i("lingxi75", "adapt 屏高=" + screen + " 条顶=" + navTop + " 卡顶=" + loc[1] + " 卡高=" + ch + " 盒高=" + curH + " 超出=" + over + " 目标=" + proposed + " 原值=" + stageRoom);
        stageRoom = proposed;
        applyStageAspect();
    }

    private void adaptStageToNavSoon() {
        // Resets the follow-up budget on every trigger, so each new layout change gets up to 12
        // follow-up passes.
        adaptChain = ADAPT_CHAIN;
        scheduleAdapt();
    }

    /**
     * Runs adaptStageToNav 32 ms later. Each resize moves and reshapes the card, so another pass
     * is scheduled while stageRoom keeps changing and budget remains. The adaptQueued flag lets
     * only one pass wait at a time.
     */
    private void scheduleAdapt() {
        if (adaptQueued) return;
        View anchor = playerCard != null ? playerCard : scroller;
        if (anchor == null) return;
        adaptQueued = true;
        // Posted on the card when it exists, otherwise on the scroller, so the pass runs on that
        // view's UI queue.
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

    /**
     * Converts the reported size to a width-to-height ratio; 1920 × 1080 gives 1.778. Ratios
     * outside 0.2 to 6 are ignored, and so are changes below 0.005, so repeated size callbacks do
     * not relayout.
     */
    private void applyVideoAspect(int w, int h) {
        if (w <= 0 || h <= 0) return;
        float ar = (float) w / h;
        if (ar < 0.2f || ar > 6f) return;
        if (Math.abs(ar - playerAspect) < 0.005f) return;
        playerAspect = ar;
        applyVideoFit();
    }

    /**
     * Needs a player. If the surface appears before beginPlayback creates one,
     * attachDisplayIfPossible picks it up later. Any exception leaves the display marked
     * unattached with a ":fail" trace.
     */
    private void attachDisplay(SurfaceTexture st, String trace) {
        if (player == null || st == null) return;
        try {
            // The previous Surface is released before a new one wraps the same texture, so at most
            // one Surface is held.
            if (playerSurface != null) playerSurface.release();
            playerSurface = new Surface(st);
            player.setVideoSurface(playerSurface);
            playerDisplayAttached = true;
            playerAttachTrace = trace;
        } catch (Throwable t) {
            playerDisplayAttached = false;
            playerAttachTrace = trace + ":fail";
        }
    }

    /**
     * Clears the flag before releasing, so the error hint reports a missing display.
     */
    private void detachDisplay() {
        playerDisplayAttached = false;
        if (playerSurface != null) {
            try { playerSurface.release(); } catch (Throwable ignore) { }
            playerSurface = null;
        }
    }

    /**
     * Works only when the TextureView already owns its SurfaceTexture; otherwise the texture
     * listener attaches when the surface arrives.
     */
    private void attachDisplayIfPossible(String trace) {
        TextureView tv = playerTexture;
        if (tv == null || !tv.isAvailable()) return;
        attachDisplay(tv.getSurfaceTexture(), trace);
    }

    /**
     * Switches the input card between stacked form (vertical, title row, clear button and spacer
     * shown, up to three lines) and a single row where the field takes the weight and the buttons
     * sit to its right.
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

    /**
     * Builds the link card: title row, multi-line field, and a row with paste, clear, a flexible
     * spacer and the parse button. The inputHead, inputClear, inputSpacer and inputActions fields
     * are kept for setInputCompact.
     */
    private View buildInputCard() {
        inputCard = host.card(16);
        inputHead = host.row();
        inputHead.addView(host.titleText("视频链接"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        inputHead.addView(host.tagView("自动兜底", 0xFF55678A), host.wrap(0));
        inputCard.addView(inputHead, host.wide(0, 0));

        input = host.field("粘贴视频链接，多条一起粘可批量");
        input.setSingleLine(false);
        input.setMaxLines(3);
        inputCard.addView(input, host.wide(12, 0));

        inputActions = host.row();
        TextView paste = host.chipButton("粘贴", 0xFF55678A, C_SOFT, 0x262563EB);
        paste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pastes the trimmed clipboard text and puts the cursor at its end. Blank or
                // missing clipboard text only shows a toast.
                String t = host.clipboardText();
                if (t == null || t.trim().isEmpty()) host.toast("剪贴板是空的");
                else {
                    input.setText(t.trim());
                    input.setSelection(input.getText().length());
                }
            }
        });
        inputActions.addView(paste, host.wrap(0));
        inputClear = host.chipButton("清空", 0xFF55678A, C_SOFT, 0x262563EB);
        inputClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                input.setText("");
                // Cancels before clearing, so the gen bump drops any response that would otherwise
                // repopulate the results.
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
                // The same button cancels while parsing and starts otherwise; its label switches
                // between the two.
                if (parsing) cancelParse();
                else startParse();
            }
        });
        inputActions.addView(parseBtn, host.wrap(0));
        inputCard.addView(inputActions, host.wide(12, 0));
        return inputCard;
    }

    /**
     * Extracts links from the field. None gives a toast, two or more go to startBatch, and exactly
     * one runs the mode chain from step 0. It bumps gen so callbacks from any earlier parse are
     * discarded, then clears results and leftover attempt state.
     */
    private void startParse() {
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
        // The single link is frozen here, so every mode in the chain parses this link even if the
        // field is edited meanwhile.
        parseUrl = single;
        // The field is replaced by the bare link, dropping the surrounding share text.
        input.setText(single);
        input.setSelection(single.length());
        hideKeyboard();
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

    /**
     * Does nothing when no parse is running. The gen bump makes pending callbacks and delayed busy
     * retries return early, because they all compare their captured generation with gen.
     */
    private void cancelParse() {
        if (!parsing) return;
        gen++;
        parsing = false;
        phase = "idle";
        parseBtn.setText("解析");
        host.busy(false);
        if (batch != null && !batch.isEmpty()) {
            for (BatchEntry e : batch) {
                if (e.state == BatchEntry.QUEUED || e.state == BatchEntry.RUNNING) {
                    e.state = BatchEntry.FAILED;
                    e.err = "已取消";
                }
            }
            renderResults();
        }
        renderStatus();
    }

    /**
     * Trims to BATCH_MAX by copying the sublist, resets single-parse state, and clears pendingRec
     * and pendingDownload so a batch never resumes a history click. It then builds one QUEUED
     * entry per link.
     */
    private void startBatch(List<String> urls) {
        if (urls.size() > BATCH_MAX) {
            urls = new ArrayList<>(urls.subList(0, BATCH_MAX));
            host.toastLong("一次最多解析 " + BATCH_MAX + " 条，已取前 " + BATCH_MAX + " 条");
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
        // When preferences are missing, the tip is skipped entirely.
        if (host.prefs != null && !host.prefs.getBoolean(KEY_BATCH_TIP, false)) {
            host.prefs.edit().putBoolean(KEY_BATCH_TIP, true).apply();
            host.toastLong("已识别 " + batch.size() + " 条链接，逐条解析中，可随时取消");
        }
        renderResults();
        host.busy(true, "批量解析 0/" + batch.size());
        parseBtn.setText("取消");
        // two workers run side by side
        for (int i = 0; i < BATCH_WORKERS && i < batch.size(); i++) runBatchWorker(gen);
    }

    /**
     * Picks the first QUEUED entry and counts RUNNING ones. When nothing is queued the chain
     * stops, and the chain that sees no running entry finishes the batch. Every finished entry
     * calls back here, so each worker chain pulls the next link. For example, with five links,
     * entries 1 and 2 start, and whichever finishes first takes entry 3.
     */
    private void runBatchWorker(final int g) {
        if (g != gen || batch == null) return;
        BatchEntry task = null;
        int busy = 0;
        for (BatchEntry e : batch) {
            if (e.state == BatchEntry.QUEUED && task == null) task = e;
            else if (e.state == BatchEntry.RUNNING) busy++;
        }
        if (task == null) {
            // finishBatch checks parsing, so if two chains both reach this point the second call
            // returns.
            if (busy == 0) finishBatch(g);
            return;
        }
        task.state = BatchEntry.RUNNING;
        renderResults();
        host.busy(true, "批量解析 " + batchDone + "/" + batch.size());
        runBatchStep(task, 0, g, null, null, null);
    }

    /** 批量解析中的一条：按 CHAIN 逐个通道尝试，拿到有效直链即成功，全部用完则判失败。 */
    private void runBatchStep(final BatchEntry entry, final int si, final int myGen,
                               final List<Item> carry, final String carryId, final String carryErr) {
        if (myGen != gen) return;
        // All modes used up without a valid item. The message preference is the last mode's error,
        // then the first item error among the carried results, then a generic text.
        if (si >= CHAIN.length) {
            entry.state = BatchEntry.FAILED;
            if (carryErr != null) entry.err = carryErr;
            else if (carry != null && !carry.isEmpty()) {
                String first = null;
                for (Item ci : carry) {
                    if (ci.err != null && !ci.err.isEmpty()) { first = ci.err; break; }
                }
                entry.err = first != null ? first : "没拿到可下载的直链";
            } else entry.err = "没解析到结果";
            // A failed entry still counts as done for the progress text.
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
        Api.postJson(host.baseUrl, "/api/video/parse", body, PARSE_TIMEOUT_MS, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject env) {
                if (myGen != gen) return;
                String err = Api.envelopeError(env);
                JSONObject data = env == null ? null : env.optJSONObject("data");

                // 「解析繁忙」→ 指数退避重试，最多 3 次
                if (err != null && err.contains("解析繁忙") && entry.busyRetry < BUSY_MAX_RETRY) {
                    entry.busyRetry++;
                    // The shift doubles the wait per retry: busyRetry 1, 2 and 3 wait 2000, 4000
                    // and 8000 ms. The retry repeats the same mode with the same carried state,
                    // and the count is shared across all modes of this entry.
                    long wait = 2000L << (entry.busyRetry - 1); // 2s, 4s, 8s
                    ui.postDelayed(new Runnable() {
                        @Override public void run() {
                            // 重跑本步
                            runBatchStep(entry, si, myGen, carry, carryId, carryErr);
                        }
                    }, wait);
                    return;
                }

                // An error response yields an empty list, so it falls through to the next mode
                // below.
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
                            // The mode that resolved the item is preferred over the item's source
                            // for the card subtitle.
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
                    srcOverride = entry.url; // 批量条非用户当前 input → 记录用本条 url
                    // bestIdx is never −1 here, because anyValid has already found a valid item in
                    // the same list.
                    try { rememberRecord(bestIdx, list.get(bestIdx)); } finally { srcOverride = null; }
                    renderResults();
                    host.busy(true, "批量解析 " + batchDone + "/" + batch.size());
                    runBatchWorker(myGen);
                    return;
                }
                // 本步没可用直链 → 把结果/错误带给下一步
                List<Item> nextCarry = list.isEmpty() ? carry : list;
                String nextPid = pid == null ? carryId : pid;
                String nextErr = si == CHAIN.length - 1 ? err : carryErr;
                runBatchStep(entry, si + 1, myGen, nextCarry, nextPid, nextErr);
            }
            // A transport failure moves on to the next mode with the carry unchanged.
            @Override public void fail(String err) {
                if (myGen != gen) return;
                String nextErr = si == CHAIN.length - 1 ? err : carryErr;
                runBatchStep(entry, si + 1, myGen, carry, carryId, nextErr);
            }
        });
    }

    /**
     * Runs once per batch, since the parsing check turns a second call into a no-op. The notice
     * appears only when every entry failed.
     */
    private void finishBatch(int myGen) {
        if (myGen != gen || !parsing) return;
        parsing = false;
        phase = "idle";
        parseBtn.setText("解析");
        host.busy(false);
        int ok = 0;
        for (BatchEntry e : batch) if (e.state == BatchEntry.OK) ok++;
        if (ok == 0 && batch.size() > 0) notice = "批量解析全部失败（" + batch.size() + " 条）";
        renderResults();
        renderStatus();
    }

    /** 批量结果条「放这条」 → 用该条的 items/parse_id 播第一条有效项，走既有播放链路（不重新解析）。 */
    private void playFromBatch(BatchEntry e) {
        // Entries rebuilt after cancellation, or that never succeeded, have no items or parse id.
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
        try { play(bestIdx, e.items.get(bestIdx)); } finally { srcOverride = null; }
    }

    /**
     * Same lookup as playFromBatch, but it saves the first valid item instead of playing it, again
     * using the entry's link as the record source.
     */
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

    /**
     * One step of the single-link chain. The first mode that returns any valid item ends the chain
     * through finishParse. An invalid but non-empty list is kept as lastAttempt, and an error
     * moves on. After the last mode, finishParse runs with whatever remains.
     */
    private void runStep(final int si, final int myGen) {
        if (myGen != gen) return;
        if (si >= CHAIN.length) {
            finishParse(myGen);
            return;
        }
        // phase is set to the mode name so renderStatus can show which one is running.
        final String mode = phase = CHAIN[si];
        renderStatus();

        JSONObject body = new JSONObject();
        try {
            // Every step sends the link the parse started with, so editing the field mid-parse
            // leaves the remaining channels on it.
            body.put("url", parseUrl);
            body.put("mode", mode);
        } catch (Throwable ignored) {}

        Api.postJson(host.baseUrl, "/api/video/parse", body, PARSE_TIMEOUT_MS, new Api.Cb<JSONObject>() {
            @Override public void ok(JSONObject env) {
                if (myGen != gen) return;
                String err = Api.envelopeError(env);
                JSONObject data = env == null ? null : env.optJSONObject("data");
                // 仅累计带 data 的响应耗时
                elapsedMs += data == null ? 0 : data.optLong("elapsed_ms", 0);

                // An error from an earlier mode is dropped; only the last mode's error can become
                // the final notice.
                if (err != null) {
                    if (si == CHAIN.length - 1) { lastAttemptError = err; }
                    runStep(si + 1, myGen);
                    return;
                }
                List<Item> list = itemsOf(data);
                // An empty list leaves lastAttempt as it was, so an earlier mode's invalid results
                // survive.
                if (list.isEmpty()) { runStep(si + 1, myGen); return; }

                boolean anyValid = false;
                for (Item it : list) if (it.valid) { anyValid = true; break; }

                if (anyValid) {
                    items = list;
                    parseId = data == null ? null : opt(data, "parse_id");
                    finishParse(myGen);
                } else {
                    // A later invalid list replaces an earlier one, so finishParse shows the most
                    // recent mode's items.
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

    /**
     * Ends the single parse. Without a valid item it falls back to the last invalid list and its
     * first item error, or to the last error, or to a generic message. It then consumes
     * pendingRec: a history click replays or saves the matching item, and otherwise the first
     * valid item starts playing.
     */
    private void finishParse(int myGen) {
        if (myGen != gen) return;
        parsing = false;
        phase = "idle";
        parseBtn.setText("解析");
        host.busy(false);

        boolean anyValid = false;
        for (Item it : items) if (it.valid) { anyValid = true; break; }
        if (anyValid) {
            notice = null;
        } else {
            List<Item> last = lastAttempt;
            if (last != null && !last.isEmpty()) {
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

        // Pending state is read and cleared before acting, so a later plain parse never replays an
        // old history click, even when this one failed.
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
            // No usable link, so any player left from before is closed.
            closePlayer();
        }
    }

    /**
     * Hidden when idle. Otherwise it shows the current mode's text, or the batch success count,
     * plus the summed server time once it is above 0.
     */
    private void renderStatus() {
        if (statusText == null) return;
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

    /**
     * Rebuilds the whole results area on every call. An active batch replaces the list; otherwise
     * a notice card comes first. A single valid item is not listed, because the player already
     * shows it.
     */
    private void renderResults() {
        if (resultsBox == null) return;
        resultsBox.removeAllViews();

        if (batch != null && !batch.isEmpty()) { renderBatch(); return; }

        if (notice != null && !notice.isEmpty()) {
            TextView n = host.bodyText(notice);
            n.setTextSize(13);
            n.setTextColor(MainActivity.sem(C_WARN));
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
        // The heading depends on whether any item is valid, and it counts all items, not only the
        // valid ones.
        TextView title = host.bodyText(validCount > 0 ? "其他结果（" + items.size() + " 条，点一条就换过去）" : "解析到 " + items.size() + " 条结果（都没有可用直链）");
        title.setTextSize(13);
        title.setTextColor(MainActivity.skin(0xFF55678A));
        resultsBox.addView(title, host.wide(0, 0));

        for (int i = 0; i < items.size(); i++) {
            resultsBox.addView(itemCard(items.get(i), i), host.wide(8, 0));
        }
    }

    /**
     * Counts finished entries for the heading; QUEUED and RUNNING entries count as neither.
     */
    private void renderBatch() {
        int okCount = 0, failCount = 0;
        for (BatchEntry e : batch) {
            if (e.state == BatchEntry.OK) okCount++;
            else if (e.state == BatchEntry.FAILED) failCount++;
        }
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

    /**
     * Shows the entry title once known, else its link, plus a state tag. OK entries show their
     * mode and play and save actions; FAILED entries show their error, clipped to three lines.
     */
    private View batchCard(final BatchEntry entry) {
        LinearLayout card = host.card(16);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));

        LinearLayout top = host.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = host.bodyText(entry.title != null && !entry.title.isEmpty() ? entry.title : entry.url);
        t.setTextColor(MainActivity.skin(0xFF14213A));
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setTextSize(15);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams tagLp = host.wrap(0);
        tagLp.leftMargin = dp(8);
        if (entry.state == BatchEntry.OK) {
            top.addView(host.tagView("成功", MainActivity.sem(C_OK)), tagLp);
        } else if (entry.state == BatchEntry.RUNNING) {
            top.addView(host.tagView("解析中…", MainActivity.skin(0xFF1D4ED8)), tagLp);
        } else if (entry.state == BatchEntry.FAILED) {
            top.addView(host.tagView("失败", MainActivity.sem(C_BAD)), tagLp);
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
                e.setTextColor(MainActivity.sem(C_BAD));
                e.setMaxLines(3);
                e.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(e, host.wrap(4));
            }
        }

        if (entry.state == BatchEntry.OK && entry.items != null && !entry.items.isEmpty()) {
            LinearLayout act = host.row();
            act.setGravity(Gravity.CENTER_VERTICAL);

            TextView play = host.chipButton("放这条", 0xFF1D4ED8, C_SOFT, 0x262563EB);
            play.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { playFromBatch(entry); }
            });
            act.addView(play, host.wrap(0));

            TextView dl = host.chipButton("下载", 0xFF1D4ED8, C_SOFT, 0x262563EB);
            LinearLayout.LayoutParams dlLp = host.wrap(0);
            dlLp.leftMargin = dp(8);
            dl.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { downloadFromBatch(entry); }
            });
            act.addView(dl, dlLp);

            card.addView(act, host.wrap(8));
        }

        return card;
    }

    /** 单条结果卡片 */
    private View itemCard(Item it, final int i) {
        LinearLayout card = host.card(16);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        final boolean playing = (i == playerIndex);

        LinearLayout head = host.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = host.bodyText(it.title == null ? "（无标题）" : it.title);
        title.setTextColor(MainActivity.skin(playing ? 0xFF1D4ED8 : 0xFF14213A));
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextSize(15);
        title.setMaxLines(2);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout.LayoutParams mp = host.wrap(0);
        mp.leftMargin = dp(8);
        if (playing) {
            head.addView(host.tagView("正在放", 0xFF1D4ED8), mp);
        } else if (it.valid) {
            TextView btn = host.chipButton(it.isGallery() ? "看图集" : "放这条",
                    0xFF1D4ED8, C_SOFT, 0x262563EB);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { play(i, it); }
            });
            head.addView(btn, mp);
        }
        card.addView(head, host.wrap(0));

        // 副标题：来源 / 扩展名 / 图集数 / 无音轨 提示
        StringBuilder sb = new StringBuilder();
        // Subtitle pieces are joined with " · " and appear only if at least one applies.
        if (it.resolvedBy != null) sb.append(it.resolvedBy);
        else if (it.source != null) sb.append(it.source);
        if (it.ext != null) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(it.ext);
        }
        if (it.isGallery()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append("图集 ").append(it.imageList.size()).append(" 张");
            // 动图统计
            int liveCount = 0;
            if (it.imageLiveList != null) {
                // Counts live clips only at indexes that also have an image.
                for (int j = 0; j < it.imageList.size(); j++) if (it.hasLive(j)) liveCount++;
            }
            if (liveCount > 0) sb.append(" · 动图 ").append(liveCount).append(" 张");
        }
        if (!it.hasAudio) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append("只有画面没声音");
        }
        if (sb.length() > 0) {
            TextView sub = host.bodyText(sb.toString());
            sub.setTextSize(11.5f);
            sub.setTextColor(MainActivity.skin(0xFF8494AD));
            card.addView(sub, host.wrap(4));
        }

        // 失败原因（仅不可用的条目显示）
        if (it.err != null && !it.err.isEmpty() && !it.valid) {
            TextView err = host.bodyText(it.err);
            err.setTextSize(11.5f);
            err.setTextColor(MainActivity.sem(C_BAD));
            err.setMaxLines(4);
            card.addView(err, host.wrap(8));
        }
        return card;
    }

    /** 触发播放 / 打开图集浮层 */
    private void play(int i, Item it) {
        if (parseId == null || parseId.isEmpty()) {
            host.toast("解析结果已失效，请重新解析");
            return;
        }
        if (it.isGallery()) {
            openGallery(i, it);
            // 打开图集也记一笔看过记录
            rememberRecord(i, it);
            syncPlayerActions();
            renderResults();
            return;
        }
        playerIndex = i;
        playerItem = it;
        rememberRecord(i, it);
        // The parse id is form-encoded, so an id "a b" becomes "a+b" in the query.
        openPlayer(it.title == null ? "视频" : it.title,
                host.baseUrl + "/api/video/play?parse_id=" + enc(parseId) + "&index=" + i, it);
        syncPlayerActions();
        renderResults();
        renderJobs();
    }

    /** 打开多图浮层：浮层 + 选择网格 + 下载按钮 */
    private void openGallery(int i, Item it) {
        if (playerCard == null || galleryBox == null) return;
        if (it == null || it.imageList == null || it.imageList.isEmpty()) return;
        hideKeyboard();
        // 图集浮层 → 清空视频播放器
        closePlayerInternal();
        // 记下当前图集
        playerIndex = i;
        playerItem = it;
        playerName = it.title == null ? "图集" : it.title;
        // playerUrl is set to this item's play URL, so alreadyPlaying and the records dialog treat
        // the gallery as the item on screen.
        playerUrl = playUrlFor(i);
        playerAttempt = 0;
        playerDirectItem = it;
        playerTitle.setText(playerName);
        playerCount.setText("");
        // 浮层内容重置
        galleryBox.removeAllViews();
        // A fresh BitSet with bits 0 to n−1 set means "all selected", so a previous gallery's
        // selection never carries over.
        gallerySel = new BitSet(it.imageList.size());
        gallerySel.set(0, it.imageList.size());     // 默认全选

        // 第一行：[收起] [统计文字]
        LinearLayout head = host.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView collapse = host.chipButtonMini("收起", 0xFF55678A, C_SOFT, 0x262563EB);
        collapse.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeGallery(); }
        });
        head.addView(collapse, host.wrap(0));
        galleryInfo = host.bodyText("");
        galleryInfo.setTextSize(11.5f);
        LinearLayout.LayoutParams gp = host.wrap(0);
        gp.leftMargin = dp(8);
        head.addView(galleryInfo, gp);
        galleryBox.addView(head, host.wide(0, 0));

        // 第二行：全选 / 全不选
        LinearLayout sel = host.row();
        TextView selAll = host.chipButtonMini("全选", 0xFF1D4ED8, C_SOFT, 0x262563EB);
        selAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The guard covers a tap arriving after the gallery was closed and playerItem
                // cleared.
                if (playerItem == null || playerItem.imageList == null) return;
                gallerySel.set(0, playerItem.imageList.size());
                renderGalleryGrid();
                syncGalleryInfo();
            }
        });
        sel.addView(selAll, host.wrap(0));
        LinearLayout.LayoutParams ga = host.wrap(0);
        ga.leftMargin = dp(8);
        TextView selNone = host.chipButtonMini("全不选", 0xFF55678A, C_SOFT, 0x262563EB);
        selNone.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                gallerySel.clear();
                renderGalleryGrid();
                syncGalleryInfo();
            }
        });
        sel.addView(selNone, ga);
        galleryBox.addView(sel, host.wrap(4));

        // 网格容器：3 列等宽
        galleryGrid = new LinearLayout(host);
        galleryGrid.setOrientation(LinearLayout.VERTICAL);
        renderGalleryGrid();
        LinearLayout.LayoutParams grp = host.wide(8, 0);
        galleryBox.addView(galleryGrid, grp);

        // 主按钮：下载所选
        galleryDownload = host.chipButtonMini("下载全部", 0xFFFFFFFF, 0, 0x00000000);
        galleryDownload.setLetterSpacing(0.1f);
        galleryDownload.setPadding(dp(24), dp(8), dp(24), dp(8));
        galleryDownload.setBackground(host.ripple(
                host.gradLR(0xFF1E3FBF, 0xFF2F7BF6, MainActivity.R_CHIP), 0x33FFFFFF));
        galleryDownload.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onGalleryDownload(); }
        });
        LinearLayout.LayoutParams downloadLp = host.wide(8, 0);
        downloadLp.gravity = Gravity.CENTER_HORIZONTAL;
        galleryBox.addView(galleryDownload, downloadLp);

        // 切图集视图
        playerStage.setVisibility(View.GONE);
        if (ctlRow != null) ctlRow.setVisibility(View.GONE);
        // 视频下载按钮也隐藏，图集走自己的 galleryBox
        playerDownload.setVisibility(View.GONE);
        galleryBox.setVisibility(View.VISIBLE);
        placePlayerInFlow();
        playerCard.setVisibility(View.VISIBLE);
        if (inputWrap != null) inputWrap.setVisibility(View.VISIBLE);
        applyStageAspect();
        adaptStageToNavSoon();
        syncGalleryInfo();
    }

    /** 刷新"共 N 张 · 已选 M 张"统计 + 主按钮计数 */
    private void syncGalleryInfo() {
        if (playerItem == null || playerItem.imageList == null || galleryInfo == null) return;
        int total = playerItem.imageList.size();
        int cnt = gallerySel == null ? 0 : Math.max(0, gallerySel.cardinality());
        int liveCnt = 0;
        if (playerItem.imageLiveList != null && gallerySel != null) {
            for (int j = 0; j < total; j++) {
                if (gallerySel.get(j) && playerItem.hasLive(j)) liveCnt++;
            }
        }
        galleryInfo.setText(liveCnt > 0
                ? ("共 " + total + " 张 · 已选 " + cnt + " 张（含动图 " + liveCnt + " 张）")
                : ("共 " + total + " 张 · 已选 " + cnt + " 张"));
        if (galleryDownload != null) {
            galleryDownload.setText(cnt > 0 ? ("下载 " + cnt + " 张图") : "先选图片");
            galleryDownload.setEnabled(cnt > 0);
            galleryDownload.setAlpha(cnt > 0 ? 1.0f : 0.45f);
        }
    }

    /** 把图集切成 3 列网格：每个格子是「缩略图 + 选择角标」 */
    private void renderGalleryGrid() {
        if (galleryGrid == null || playerItem == null || playerItem.imageList == null) return;
        galleryGrid.removeAllViews();
        List<String> list = playerItem.imageList;
        // 3 列等分宽度：减去列间 gap
        int cols = 3;
        int gap = dp(8);
        int avail = stageWidth() - gap * (cols - 1);
        int cellW = Math.max(dp(72), avail / cols);
        LinearLayout current = null;
        for (int i = 0; i < list.size(); i++) {
            final int idx = i;
            // Every third index opens a new horizontal row; rows after the first get an 8 dp gap
            // above.
            if (i % cols == 0) {
                current = new LinearLayout(host);
                current.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.topMargin = (i == 0) ? 0 : dp(8);
                galleryGrid.addView(current, rp);
            }
            // 单格容器：缩略图 + 角标
            LinearLayout cell = new LinearLayout(host);
            cell.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // The last column gets no right margin, so the three weighted cells line up with the
            // stage edges.
            if (i % cols != cols - 1) cp.rightMargin = gap;
            current.addView(cell, cp);

            // 缩略图容器：固定高度 + 圆角裁剪
            FrameLayout thumb = new FrameLayout(host);
            thumb.setBackground(host.solid(0x0F2563EB, 16));
            try {
                thumb.setClipToOutline(true);
                thumb.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            } catch (Throwable ignore) {}
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, cellW);
            thumb.setLayoutParams(tp);
            // 缩略图 ImageView 异步加载（CENTER_CROP 裁剪）
            final ImageView iv = new ImageView(host);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.addView(iv, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Thumbnails load on their own threads; loadThumb's tag check keeps a late bitmap out
            // of a rebuilt cell.
            loadThumb(iv, list.get(i));
            // 右上 选择角标
            final TextView check = new TextView(host);
            check.setTextSize(11.5f);
            check.setTypeface(check.getTypeface(), Typeface.BOLD);
            check.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(dp(32), dp(32));
            sp.gravity = Gravity.TOP | Gravity.END;
            thumb.addView(check, sp);
            // 左下 序号：永远显示
            final TextView num = new TextView(host);
            num.setText(String.valueOf(i + 1));
            num.setTextSize(11.5f);
            num.setTextColor(0xFFFFFFFF);
            num.setShadowLayer(dp(4), 0, dp(1), 0x99000000);
            num.setPadding(dp(4), 0, 0, 0);
            FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            np.gravity = Gravity.BOTTOM | Gravity.START;
            thumb.addView(num, np);
            // 左上 动图标
            if (playerItem.hasLive(i)) {
                TextView liveBadge = new TextView(host);
                liveBadge.setText("动");
                liveBadge.setTextSize(11.5f);
                liveBadge.setTypeface(liveBadge.getTypeface(), Typeface.BOLD);
                liveBadge.setTextColor(0xFFFFFFFF);
                liveBadge.setGravity(Gravity.CENTER);
                liveBadge.setBackground(host.solid(0xB32563EB, MainActivity.R_CHIP));
                liveBadge.setPadding(dp(4), 0, dp(4), 0);
                FrameLayout.LayoutParams liveLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(18));
                liveLp.gravity = Gravity.TOP | Gravity.START;
                liveLp.topMargin = dp(4);
                liveLp.leftMargin = dp(4);
                thumb.addView(liveBadge, liveLp);
            }
            cell.addView(thumb, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, cellW));

            // 点整格：切换选中
            final Item it0 = playerItem;
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    gallerySel.flip(idx);
                    paintThumb(check, idx, it0);
                    syncGalleryInfo();
                }
            });
            paintThumb(check, idx, it0);
        }
    }

    /** 异步加载缩略图（后台解码 + 主线程贴图，TAG 校验防 View 复用时错位） */
    private void loadThumb(final ImageView iv, final String url) {
        if (url == null || url.isEmpty()) return;
        iv.setTag(url);
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection c = null;
                try {
                    // 带上当前条目的直链请求头
                    c = openVideo(url,
                            (playerItem != null && playerItem.directHeaders != null)
                                    ? playerItem.directHeaders : null);
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(15000);
                    // Any status other than 200 leaves the cell blank, with no retry.
                    if (c.getResponseCode() != 200) return;
                    // 两阶段解码：先 inJustDecodeBounds 量尺寸算 inSampleSize，再解码本体；
                    // 流不支持 reset 时重连一次再读
                    InputStream is = new java.io.BufferedInputStream(c.getInputStream(), 32 * 1024);
                    android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // mark 上限 1 MB
                    try { is.mark(1024 * 1024); } catch (Throwable ignore) {}
                    android.graphics.BitmapFactory.decodeStream(is, null, bounds);
                    int sample = 1;
                    while (bounds.outWidth / (sample * 2) >= 400) sample *= 2;  // 缩小后宽度不低于 400
                    android.graphics.BitmapFactory.Options scaled = new android.graphics.BitmapFactory.Options();
                    scaled.inSampleSize = sample;
                    // A failed reset means the bytes already read are gone, so the connection is
                    // reopened and the body decoded from a fresh stream.
                    try { is.reset(); } catch (Throwable ignore) {
                        // 流不支持 mark/reset：重连一次
                        try { is.close(); } catch (Throwable ignore2) {}
                        c.disconnect();
                        c = openVideo(url,
                                (playerItem != null && playerItem.directHeaders != null)
                                        ? playerItem.directHeaders : null);
                        if (c.getResponseCode() != 200) return;
                        is = new java.io.BufferedInputStream(c.getInputStream(), 32 * 1024);
                    }
                    final android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(is, null, scaled);
                    try { is.close(); } catch (Throwable ignore) {}
                    // A null decode leaves the placeholder background.
                    if (bmp == null) return;
                    ui.post(new Runnable() {
                        @Override public void run() {
                            Object tag = iv.getTag();
                            if (!(tag instanceof String) || !url.equals(tag)) return;
                            iv.setImageBitmap(bmp);
                        }
                    });
                } catch (Throwable ignore) {} finally {
                    try { if (c != null) c.disconnect(); } catch (Throwable ignore) {}
                }
            }
        }, "gallery-thumb").start();
    }

    /** 重画单格的"对号"角标 */
    private void paintThumb(TextView top, int idx, Item item) {
        boolean on = gallerySel != null && gallerySel.get(idx);
        top.setText(on ? "✓" : "");
        top.setTextColor(0xFFFFFFFF);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        if (on) {
            bg.setColor(0xFF2F7BF6);                  // 选中：蓝
            top.setBackground(bg);
        } else {
            bg.setColor(0x66000000);                  // 未选：半透黑
            top.setBackground(bg);
        }
        top.setContentDescription(on ? "已选" : "未选");
    }

    /** 关闭浮层（清空选择 + URL） */
    private void closeGallery() {
        playerIndex = -1;
        playerItem = null;
        playerUrl = null;
        gallerySel = null;
        if (playerCard != null) playerCard.setVisibility(View.GONE);
        if (galleryBox != null) galleryBox.setVisibility(View.GONE);
        restoreVideoModeViews();
        syncPlayerActions();
        renderResults();
        renderJobs();
    }

    /** 恢复视频控制 UI */
    private void restoreVideoModeViews() {
        if (playerStage != null) playerStage.setVisibility(View.VISIBLE);
        if (ctlRow != null) ctlRow.setVisibility(View.VISIBLE);
        if (playerDownload != null) playerDownload.setVisibility(View.VISIBLE);
    }

    /** 图集模式：点保存时，把勾选的图片作为队列依次下载 */
    private void onGalleryDownload() {
        // Refuses when nothing is selected or another save is running, then gets write permission
        // before queueing.
        if (playerItem == null || playerItem.imageList == null || gallerySel == null
            || gallerySel.cardinality() == 0) {
            host.toast("先在网格里勾选要下载的图片");
            return;
        }
        if (saveJobId != null) { host.toastLong("还有一个正在下载，等它完成或先取消"); return; }
        host.withWritePermission(new Runnable() { @Override public void run() {
            beginGallerySave();
        }});
    }

    /** 图集模式：把勾选的图一个接一个保存，每张一条 Job */
    private void beginGallerySave() {
        if (playerItem == null || playerItem.imageList == null || gallerySel == null) return;
        // A running gallery queue blocks a second one; cancelSave or a failure resets the cursor
        // to −1.
        if (galleryCursor >= 0) { host.toastLong("图集正在下载中，等它完成或先取消"); return; }
        String albumName = (playerItem.title != null && !playerItem.title.trim().isEmpty()) 
            ? playerItem.title.trim() : "图集";
        int added = 0;
        for (int i = 0; i < playerItem.imageList.size(); i++) {
            if (!gallerySel.get(i)) continue;
            String imgUrl = playerItem.imageList.get(i);
            Job j = new Job();
            j.id = "L" + (++localSeq);
            j.title = albumName;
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
                lj.filename = albumName + "-" + (added) + ".动图.mp4";
                lj.url = playerItem.imageLiveList.get(i);
                lj.proxyUrl = null;
                lj.directHeaders = playerItem.directHeaders;
                lj.index = playerIndex; lj.parseId = parseId;
                lj.gallery = true; lj.galleryLive = true; lj.galleryNo = added; lj.status = "queued";
                jobs.add(0, lj);
            }
        }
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
        // Starts the first queued job; each successful save advances the queue from
        // postSaveFinished.
        advanceGalleryQueue();
    }

    /**
     * Needs an item on screen and refuses silent items. An existing job for the same index that is
     * not running is retried; otherwise a new save starts.
     */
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
        if (j != null && !"running".equals(j.status)) { retrySave(j); return; }
        download(playerIndex, playerItem);
    }

    /**
     * Returns the newest job whose index matches, whatever parse it came from; jobs without an id
     * are skipped.
     */
    private Job jobForIndex(int index) {
        if (index < 0) return null;
        for (Job j : jobs) {
            if (j.index == index && j.id != null) return j;
        }
        return null;
    }

    /**
     * Compares against the URL built from the current parseId, so the same index from another
     * parse does not match.
     */
    private boolean alreadyPlaying(int index) {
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
            playerHasMore = playerIndex >= 0 && validCount > 1;
            if (!playerHasMore) {
                playerCount.setText("");
            } else {
                String by = (playerItem != null && playerItem.resolvedBy != null) ? " · " + playerItem.resolvedBy : "";
                // The count uses the full list size, so invalid items count in the total.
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
        if (galleryBox != null && galleryBox.getVisibility() == View.VISIBLE) { // 没保存就走 = 撤选
            galleryBox.setVisibility(View.GONE); gallerySel = null;
            restoreVideoModeViews();
        }
        closePlayerInternal();
        playerName = name != null ? name : "视频";
        playerUrl = url;
        playerDirectItem = direct;
        playerAttempt = 0;
        playerTitle.setText(playerName);
        playerPlay.setText("暂停"); playerClock.setText("00:00"); playerDuration.setText("--:--");
        playerSeek.setMax(1000); playerSeek.setProgress(0);
        playerAspect = ASPECT_FALLBACK; // 默认横屏；拿到真实尺寸后 applyVideoAspect 再校正
        placePlayerInFlow();
        playerCard.setVisibility(View.VISIBLE);
        hideOverlay();
        if (inputWrap != null) inputWrap.setVisibility(View.VISIBLE);
        applyStageAspect(); applyStageAspectSoon(); // 先按 16:9 铺，再按真实尺寸校正
        // 进来先显示“连接中”，起播后由 onPlaybackStateChanged 隐藏
        if (playerHint != null) { playerHint.setText("正在连接…"); playerHint.setVisibility(View.VISIBLE); }
        beginPlayback();
    }

    /**
     * Builds a fresh player on every attempt. The first attempt goes straight to the item's direct
     * URL with its own headers when directUsable allows; otherwise it uses the proxy play URL with
     * the base URL as Referer.
     */
    private void beginPlayback() {
        final boolean direct = playerAttempt == 0 && directUsable(playerDirectItem);
        // 原链接可用：直连 + 原链接的请求头；否则走代理，带 Referer
        Map<String, String> reqHeaders = new HashMap<>();
        String src;
        if (direct) {
            src = playerDirectItem.directUrl;
            if (playerDirectItem.directHeaders != null) reqHeaders.putAll(playerDirectItem.directHeaders);
        } else {
            src = playerUrl;
            reqHeaders.put("Referer", host.baseUrl + "/");
        }

        // 缓冲：最少/最多 50s，起播不等缓冲，卡顿后缓冲 3s 再续
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(50000, 50000, 0, 3000)
            .build();
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8000).setReadTimeoutMs(8000)
            .setAllowCrossProtocolRedirects(true);
        // Headers are set only when some exist; the proxy path always has at least the Referer.
        if (!reqHeaders.isEmpty()) http.setDefaultRequestProperties(reqHeaders);
        DefaultDataSource.Factory dsFactory = new DefaultDataSource.Factory(host, http);

        player = new SimpleExoPlayer.Builder(host).setLoadControl(loadControl).build();
        // USAGE_MEDIA + 音频焦点
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE).build(), true);
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } catch (Throwable ignored) {}
        // The texture may already have its surface from an earlier item, so the attach is
        // attempted immediately, not only from the listener.
        playerDisplayAttached = false;
        attachDisplayIfPossible("openPlayer");
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    playerPrepared = true;
                    // Attaching again on READY covers a surface that appeared after the first
                    // attempt.
                    attachDisplayIfPossible("onReady");
                    // 拿到真实视频宽高后按比例校正
                    try {
                        VideoSize vs = player.getVideoSize();
                        if (vs != null && vs.width > 0) applyVideoAspect(vs.width, vs.height);
                    } catch (Throwable ignored) {}
                    try {
                        long dur = player.getDuration();
                        // The seek max becomes the duration in ms, and the int cast is what the
                        // ticker and seek handler use as positions.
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
                // A direct failure falls back to the proxy. The retry is posted, so releasing this
                // player happens after the listener call returns.
                if (direct) { ui.post(new Runnable() { @Override public void run() { retryViaProxy(); }}); }
                else {
                    playerPlay.setText("播放");
                    if (playerHint != null) {
                        // The hint adds the attach trace only when no surface was ever attached,
                        // which separates display trouble from stream trouble.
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
            // A failure while building the source closes the whole player and skips starting the
            // ticker.
            host.toastLong("播放失败：" + Api.describe(e)); closePlayer(); return;
        }
        // Removing before posting leaves only one ticker queued.
        ui.removeCallbacks(ticker); ui.postDelayed(ticker, 500);
    }

    /**
     * Marks the direct link bad, so directUsable rejects it for this item from now on, including
     * later saves. It then restarts playback through the proxy, keeping title and URL.
     */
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
        ui.removeCallbacks(ticker);
        cancelHide();
        playerPrepared = false;
        detachDisplay();
        if (player != null) {
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    /**
     * Full close: releases the player, clears the current item so alreadyPlaying and the records
     * dialog see nothing playing, leaves fullscreen, hides the card and restores the normal input
     * layout.
     */
    private void closePlayer() {
        closePlayerInternal();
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
            playerSeek.setProgressBackgroundTintList(ColorStateList.valueOf(MainActivity.night ? 0x40FFFFFF : C_BAR_BG));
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
        bg.setCornerRadius(dp(40) / 2f);
        v.setBackground(host.ripple(bg, 0x33FFFFFF));
        v.setShadowLayer(dp(6), 0f, dp(2), 0xCC000000);
        return v;
    }

    /**
     * Transparent shape that gives ripple backgrounds their bounds without drawing anything.
     */
    private GradientDrawable ghostPlate(int shape) { // 透明底板
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(shape);
        gd.setColor(0);
        return gd;
    }

    /** 浮层图标：包一层光晕 */
    private Drawable iconHalo(int resId) {
        // The drawable is mutated, so Halo's color filters do not change other users of the same
        // resource.
        Drawable d = host.getResources().getDrawable(resId, host.getTheme()).mutate();
        // Offset of 1.5 dp but at least 2 px, so the shadow copies stay visible on low-density
        // screens.
        return new Halo(d, Math.max(2, dp(1.5f)));
    }

    /** 浮层里等分宽度的一格 */
    private void overlayCell(TextView v) {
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
        // Hiding goes through the fade, while showing is immediate.
        if (overlayShown) fadeOutOverlay(); else showOverlay();
    }

    /**
     * Restores full alpha because fadeOutOverlay animated it to 0, then shows the controls and
     * re-arms the timer.
     */
    private void showOverlay() {
        if (playerOverlay != null) playerOverlay.setAlpha(1f);
        if (playerFull != null) playerFull.setAlpha(1f);
        if (playerClose != null) playerClose.setAlpha(1f);
        if (playerCount != null) playerCount.setAlpha(1f);
        overlayShown = true;
        applyOverlay();
        scheduleHide();
    }

    /**
     * Called after each control tap to keep the controls up for another OVERLAY_HIDE_MS.
     */
    private void keepOverlayAwake() {
        showOverlay();
    }

    /**
     * Instant hide with no animation, used while building the card.
     */
    private void hideOverlay() {
        cancelHide();
        overlayShown = false;
        applyOverlay();
    }

    /**
     * The overlay row becomes GONE only after its 220 ms fade ends. The other buttons fade in
     * parallel and are hidden by the same end action.
     */
    private void fadeOutOverlay() {
        cancelHide();
        overlayShown = false;
        if (playerOverlay == null) {
            applyOverlay();
        } else {
            playerOverlay.animate().alpha(0f).setDuration(220)
                    .withEndAction(new Runnable() {
                        @Override public void run() { applyOverlay(); }
                    }).start();
        }
        if (playerFull != null) playerFull.animate().alpha(0f).setDuration(220).start();
        if (playerClose != null) playerClose.animate().alpha(0f).setDuration(220).start();
        if (playerCount != null) playerCount.animate().alpha(0f).setDuration(220).start();
    }

    /**
     * Arms the timer only while playing, so paused or ended video keeps its controls visible.
     */
    private void scheduleHide() {
        cancelHide();
        if (player != null && playerPrepared && player.isPlaying()) {
            ui.postDelayed(overlayHider, OVERLAY_HIDE_MS);
        }
    }

    private void cancelHide() {
        ui.removeCallbacks(overlayHider);
    }

    /**
     * Moves by deltaMs and clamps to the duration. For example, at 5,000 ms a −10 s nudge lands on
     * 0. The seek bar and clock are updated at once, without waiting for the ticker.
     */
    private void nudge(int deltaMs) {
        if (player == null || !playerPrepared) return;
        try {
            // A non-positive duration (C.TIME_UNSET when unknown) means nothing to seek in.
            int dur = (int) Math.max(0, player.getDuration());
            if (dur <= 0) return;
            int target = (int) player.getCurrentPosition() + deltaMs;
            if (target < 0) target = 0;
            if (target > dur) target = dur;
            player.seekTo(target);
            playerSeek.setProgress(target);
            playerClock.setText(clock(target));
        } catch (Throwable ignored) {
        }
    }

    /**
     * From the ended state, play first seeks to 0, which is how the replay label works.
     */
    private void togglePlay() {
        if (player == null || !playerPrepared) return;
        try {
            if (player.isPlaying()) {
                player.setPlayWhenReady(false);
                playerPlay.setText("播放");
            } else {
                if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0L);
                player.setPlayWhenReady(true);
                playerPlay.setText("暂停");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The label changes only when the card is visible, so hiding the screen does not touch a
     * hidden card.
     */
    private void pausePlayer() {
        try {
            if (player != null && playerPrepared && player.isPlaying()) player.setPlayWhenReady(false);
        } catch (Throwable ignored) {
        }

        if (playerPlay != null && playerCard != null && playerCard.getVisibility() == View.VISIBLE) {
            playerPlay.setText("播放");
        }
    }

    /**
     * Skipped while dragging or while the card is hidden. Buffered progress is the max times the
     * buffered percent over 100. For example, a max of 120,000 at 40% gives 48,000.
     */
    private void syncPlayerProgress() {
        if (player == null || !playerPrepared || seeking) return;
        if (playerCard == null || playerCard.getVisibility() != View.VISIBLE) return;
        try {
            int dur = (int) Math.max(0, player.getDuration());
            if (dur > 0) {
                if (playerSeek.getMax() != dur) playerSeek.setMax(dur);
                playerDuration.setText(clock(dur));
            }
            try {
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

    /**
     * Entering moves the card from flowBox into topWrap with weight 1, hides the input and
     * scroller, and pads the bottom by navReserve. Leaving reverses this and restores the computed
     * stage size and the saved padding. Both paths refit after layout, because the fullscreen fit
     * reads the stage's real size.
     */
    private void setFullscreen(boolean full) {
        if (playerCard == null || playerStage == null || topWrap == null) return;
        playerFullscreen = full;
        if (inputWrap != null) inputWrap.setVisibility(full ? View.GONE : View.VISIBLE);
        if (scroller != null) scroller.setVisibility(full ? View.GONE : View.VISIBLE);
        if (full) {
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

            // Saved only the first time, so toggling repeatedly never saves the enlarged padding
            // as the original.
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
                flowBox.addView(playerCard, Math.min(FLOW_PLAYER_AT, flowBox.getChildCount()), flowParams());
            }

            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A hidden card gets no top margin, so it leaves no gap in flowBox.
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

        playerStage.post(new Runnable() {
            @Override public void run() {
                adaptStageToNavSoon();
                applyVideoFit();
            }
        });
    }

    /**
     * Negative input shows as 00:00. Hours appear only when nonzero: 65,000 ms gives "01:05" and
     * 3,725,000 ms gives "1:02:05".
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

    /**
     * A gallery item opens the grid if needed and queues the selection. A video needs a parse id,
     * sound and no running save; its job is then added as running before permission is asked, and
     * beginSave starts the copy once permission is granted.
     */
    private void download(int index, final Item item) {
        if (baseEmpty()) return;

        if (item != null && item.isGallery()) {
            if (playerItem != item) {
                openGallery(index, item);
                // Checked after openGallery, so the grid still opens even when the save is
                // refused.
                if (saveJobId != null) { host.toastLong("还有一个正在下载，等它完成或先取消"); return; }
                // Callers such as downloadRecord restore parseId right after this returns, so the
                // id is captured and swapped back in while the delayed permission callback builds
                // the gallery jobs.
                final String pid = parseId;
                host.withWritePermission(new Runnable() {
                    @Override public void run() {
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
        if (saveJobId != null) {
            host.toastLong("还有一个正在下载，等它完成或先取消");
            return;
        }

        // Computed once here; a later retryViaProxy on the same item does not change an existing
        // job.
        boolean direct = directUsable(item);
        String ext = (item.ext != null && !item.ext.trim().isEmpty()) ? item.ext.trim() : "mp4";
        String t = (item.title != null && !item.title.trim().isEmpty()) ? item.title.trim() : null;

        final String playUrl = host.baseUrl + "/api/video/play?parse_id="
                + enc(parseId) + "&index=" + index;
        final Job job = new Job();
        {
            job.id = "L" + (++localSeq);
            job.title = t;
            // An untitled item gets a fixed prefix plus the job id, so every untitled file name is
            // unique.
            job.filename = (t != null ? t : "灵析助手-" + job.id) + "." + ext;
            // Direct items save from the direct URL with the proxy URL as fallback; other items
            // save from the proxy only.
            job.url = direct ? item.directUrl : playUrl;
            job.proxyUrl = direct ? playUrl : null;
            job.directHeaders = direct ? item.directHeaders : null;
            job.index = index;
            job.parseId = parseId;
            job.status = "running";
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

    /**
     * Removes every job except the one being written, then every record whose job is not running.
     * Because only the current job remains, that keeps at most the records tied to it.
     */
    private void clearFinishedJobs() {
        boolean changed = false;
        for (int i = jobs.size() - 1; i >= 0; i--) {
            Job j = jobs.get(i);
            if (j.id != null && j.id.equals(saveJobId)) continue;
            jobs.remove(i);
            changed = true;
        }
        for (int i = records.size() - 1; i >= 0; i--) {
            Job j = jobOf(records.get(i));
            if (j != null && "running".equals(j.status)) continue;
            records.remove(i);
            changed = true;
        }
        saveRecords();
        renderJobs();
        host.toast(changed ? "已清空" : "没有可清空的记录");
    }

    private void renderJobs() {
        if (jobsBox != null) {
            jobsBox.removeAllViews();
            // The box hides itself while there is no save job.
            jobsBox.setVisibility(jobs.isEmpty() ? View.GONE : View.VISIBLE);
            for (Job j : jobs) jobsBox.addView(jobCard(j), host.wide(8, 0));
        }
        // Keeps the player's save button label in step with job changes.
        syncPlayerActions();
    }

    /**
     * A record and a job match when both parse id and index match.
     */
    private Job jobOf(Rec r) {
        if (r == null || r.parseId == null) return null;
        for (Job j : jobs) {
            if (r.parseId.equals(j.parseId) && j.index == r.index) return j;
        }
        return null;
    }

    /**
     * Three cases. A record with the same parse id and index is updated in place, keeping its
     * position. Failing that, a record with the same index and title is moved to the front under
     * the new parse id, which covers a link parsed again. Otherwise a new record goes in front and
     * the list is trimmed to REC_MAX.
     */
    private void rememberRecord(int index, Item item) {
        if (item == null || index < 0 || parseId == null || parseId.isEmpty()) return;
        String src = currentSrc();
        long now = System.currentTimeMillis();
        for (Rec r : records) {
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
        while (records.size() > REC_MAX) records.remove(records.size() - 1);
        saveRecords();
    }

    private String currentSrc() {
        // A batch item's own link while srcOverride is set; else the trimmed input text, or null
        // when blank.
        if (srcOverride != null) return srcOverride;
        if (input == null) return null;
        String s = input.getText().toString().trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Writes at most REC_MAX records that have an item. Nulls become empty strings, which
     * loadRecords turns back into null. Direct URLs, headers and image lists are not stored, so a
     * gallery record comes back without images.
     */
    private void saveRecords() {
        if (host.prefs == null) return;
        try {
            JSONArray arr = new JSONArray();
            int n = 0;
            for (Rec r : records) {
                if (r == null || r.item == null) continue;
                JSONObject o = new JSONObject();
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
                if (++n >= REC_MAX) break;
            }
            host.prefs.edit().putString(KEY_RECORDS, arr.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Appends records in stored order, which is newest first. Entries without an item object are
     * skipped; a missing valid flag reads as false and a missing audio flag as true. Any parse
     * error keeps whatever was read before it.
     */
    private void loadRecords() {
        if (host.prefs == null) return;
        String s = host.prefs.getString(KEY_RECORDS, null);
        if (s == null || s.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length() && records.size() < REC_MAX; i++) {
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

    /**
     * Also maps the literal text "null" to null, matching how opt treats JSON values.
     */
    private static String emptyToNull(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() || "null".equals(s) ? null : s;
    }

    /**
     * Builds one job card: a status tag, a progress bar from 0 to 1000, an info line, and actions
     * that depend on state. A running job can be cancelled, a queued one removed from the queue,
     * and a finished one retried or saved again.
     */
    private View jobCard(final Job j) {
        LinearLayout c = host.card(16);
        c.setPadding(dp(16), dp(12), dp(16), dp(12));
        final boolean running = "running".equals(j.status);
        boolean failed = "failed".equals(j.status);
        boolean queued = "queued".equals(j.status);

        LinearLayout head = host.row();
        TextView title = host.bodyText(j.title != null && !j.title.isEmpty() ? j.title : "（无标题）");
        title.setTextColor(MainActivity.skin(0xFF14213A));
        title.setTextSize(15);
        title.setMaxLines(2);
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView tag = host.tagView(statusName(j.status), colorOf(j.status));
        LinearLayout.LayoutParams tagLp = host.wrap(0);
        tagLp.leftMargin = dp(8);
        head.addView(tag, tagLp);
        c.addView(head, host.wrap(0));

        ProgressBar bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        LinearLayout.LayoutParams barLp = host.wide(12, 6);
        // The bar is determinate only with a known length: 42.5% becomes 425 of 1000. A running
        // job of unknown length gets an indeterminate bar.
        if (running && j.hasTotal && j.total > 0) {
            bar.setIndeterminate(false);
            bar.setProgress(Math.max(0, Math.min(1000, (int) Math.round(j.percent * 10))));
        } else if (running) {
            bar.setIndeterminate(true);
        } else {
            bar.setIndeterminate(false);
            bar.setProgress(failed || queued ? 0 : 1000);
        }
        try {
            bar.setProgressTintList(ColorStateList.valueOf(failed ? MainActivity.sem(C_BAD) : 0xFF2F7BF6));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(MainActivity.night ? 0x40FFFFFF : C_BAR_BG));
        } catch (Throwable ignored) { }
        c.addView(bar, barLp);

        StringBuilder info = new StringBuilder();
        if (j.gallery && j.galleryNo > 0) {
            info.append(j.galleryLive ? "动图 第 " : "图片 第 ").append(j.galleryNo).append(" 张 · ");
        }
        if (running) {
            if (j.hasTotal && j.total > 0) {
                info.append(String.format(Locale.US, "%.0f%%", j.percent));
                info.append("  ·  ").append(bytes(j.downloaded)).append(" / ").append(bytes(j.total));
            } else {
                info.append("正在接收  ").append(bytes(j.downloaded));
            }
            if (j.hasSpeed && j.speed > 0) info.append("  ·  ").append(speed(j.speed));
        } else if (failed) {
            info.append("没存下来：").append(j.error == null ? "未知原因" : j.error);
        } else if (queued) {
            info.append("排队中");
        } else {
            info.append("已存入相册  DCIM/").append("灵析助手");
            if (j.downloaded > 0) info.append("  ·  ").append(bytes(j.downloaded));
        }
        TextView st = host.bodyText(info.toString());
        st.setTextSize(11.5f);
        st.setTextColor(failed ? MainActivity.sem(C_BAD) : (running ? MainActivity.skin(0xFF1D4ED8) : MainActivity.sem(C_OK)));
        st.setMaxLines(3);
        c.addView(st, host.wrap(8));

        LinearLayout row = host.row();
        if (running) {
            TextView cancel = host.chipButton("取消", 0xFF55678A, C_SOFT, 0x262563EB);
            cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { cancelSave(); } });
            row.addView(cancel, host.wrap(0));
        } else if (queued) {
            TextView cancel = host.chipButton("取消", 0xFF55678A, C_SOFT, 0x262563EB);
            cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Dropping the id from the queue makes advanceGalleryQueue skip it; the failed
                // status would also make it skip.
                galleryQueueIds.remove(j.id);
                j.status = "failed";
                j.error = "已取消";
                renderJobs();
            } });
            row.addView(cancel, host.wrap(0));
        } else {
            TextView retry = host.chipButton(failed ? "重试" : "再存一次", 0xFF1D4ED8, C_SOFT, 0x262563EB);
            retry.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { retrySave(j); } });
            LinearLayout.LayoutParams tp = host.wrap(0);
            tp.rightMargin = dp(8);
            row.addView(retry, tp);
        }
        TextView del = host.chipButton("删除", 0xFF55678A, C_SOFT, 0x262563EB);
        del.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { deleteJob(j); } });
        row.addView(del, host.wrap(0));
        c.addView(row, host.wide(12, 0));
        return c;
    }

    /**
     * Clearing saveJobId for the running job makes its copy loop fail on the next chunk and delete
     * the partial file. Its finish post is then ignored because the id no longer matches.
     */
    private void deleteJob(Job j) {
        if (j == null) return;
        if (j.id != null && j.id.equals(saveJobId)) {
            saveJobId = null;
            host.toast("已取消，半截文件不会留在相册里");
        }
        if (j.gallery) galleryQueueIds.remove(j.id);
        jobs.remove(j);
        renderJobs();
    }

    /**
     * Needs a URL and no other running save, and goes through the permission gate before
     * restarting the job.
     */
    private void retrySave(final Job j) {
        if (j == null || j.id == null || j.id.isEmpty()) return;
        if (j.url == null || j.url.isEmpty()) {
            host.toast("这一条没有可用的地址了，重新解析一次再下载");
            return;
        }
        if (saveJobId != null) { host.toastLong("还有一个正在下载，等它完成或先取消"); return; }
        host.withWritePermission(new Runnable() {
            @Override public void run() { beginSave(j); }
        });
    }

    /**
     * The guard enforces one save at a time. Counters reset so progress and speed start fresh.
     * Gallery images go to saveImageStream on a new thread; live clips and videos go to
     * SaveStreamTask on another thread.
     */
    private void beginSave(Job j) {
        if (saveJobId != null) return; // one save at a time
        saveJobId = j.id;
        j.status = "running";
        j.error = null;
        j.hasPercent = false; j.percent = 0; j.downloaded = 0; j.total = 0;
        j.hasTotal = false; j.hasSpeed = false; j.speed = 0; j.lastT = 0; j.lastB = 0;
        renderJobs();
        final String myId = j.id;

        if (j.gallery && !j.galleryLive) {
            final String gname = galleryName(j);
            new Thread(new Runnable() { @Override public void run() { saveImageStream(j, gname, myId); } }, "gallery-image-save").start();
            return;
        }

        final String name = galleryName(j);
        new Thread(new SaveStreamTask(this, j, name, myId), "gallery-save").start();
    }

    /**
     * Clearing saveJobId is the signal the copy loops watch. For a gallery job, the rest of the
     * queue is also marked failed and the cursor reset, so no further image starts.
     */
    private void cancelSave() {
        String id = saveJobId;
        if (id == null) return;
        saveJobId = null;
        Job target = findJob(id);
        if (target != null) {
            target.status = "failed";
            target.error = "已取消";
            target.hasSpeed = false;
        }
        if (target != null && target.gallery) {
            galleryQueueIds.clear();
            galleryCursor = -1;
            for (Job other : jobs) {
                if (other.gallery && "queued".equals(other.status)) {
                    other.status = "failed";
                    other.error = "已取消";
                }
            }
        }
        renderJobs();
        host.toast("已取消，半截文件不会留在相册里");
    }

    /**
     * Replaces path and control characters with '_', falls back to the title or a prefix plus the
     * id, appends an extension matching the job kind when missing, and clamps to 200 UTF-8 bytes.
     * For example, "a/b:c" becomes "a_b_c.mp4".
     */
    private static String galleryName(Job j) {
        String base = j.filename;
        if (base == null || base.trim().isEmpty()) {
            if (j.title != null && !j.title.trim().isEmpty()) base = j.title.trim();
            else base = "灵析助手-" + j.id;
        }
        StringBuilder out = new StringBuilder(base.length());
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            boolean bad = c == '/' || c == '\\' || c == ':' || c == '*' || c == '?' || c == '"'
                    || c == '<' || c == '>' || c == '|' || c < 0x20;
            out.append(bad ? '_' : c);
        }
        String s = out.toString().trim();
        if (s.isEmpty()) s = "灵析助手-" + j.id;
        int max = 200;
        if (j.gallery) {
            if (j.galleryLive) {
                String lo = s.toLowerCase(Locale.US);
                if (!(lo.endsWith(".mp4") || lo.endsWith(".mov") || lo.endsWith(".m4v"))) s += ".mp4";
                return clampBytes(s, max);
            }
            String lo = s.toLowerCase(Locale.US);
            if (!(lo.endsWith(".jpg") || lo.endsWith(".jpeg") || lo.endsWith(".png") || lo.endsWith(".webp"))) s += ".jpg";
            return clampBytes(s, max);
        }
        String lo = s.toLowerCase(Locale.US);
        if (!(lo.endsWith(".mp4") || lo.endsWith(".mkv") || lo.endsWith(".webm") || lo.endsWith(".mov") || lo.endsWith(".m4v") || lo.endsWith(".ts"))) s += ".mp4";
        return clampBytes(s, max);
    }

    /**
     * Keeps the extension and cuts the stem on code-point boundaries until it fits. For example,
     * 80 CJK characters plus ".mp4" is 244 bytes; the budget of 196 keeps 65 characters, 195
     * bytes. A leading dot counts as part of the stem.
     */
    private static String clampBytes(String name, int maxBytes) {
        if (utf8Len(name) <= maxBytes) return name;
        int dot = name.lastIndexOf('.');
        String ext = ""; String stem = name;
        if (dot > 0) { ext = name.substring(dot); stem = name.substring(0, dot); }
        int budget = maxBytes - utf8Len(ext);
        if (budget < 1) budget = 1;
        StringBuilder out = new StringBuilder(stem.length()); int used = 0;
        for (int i = 0; i < stem.length(); ) {
            int cp = stem.codePointAt(i);
            int len = utf8Width(cp);
            if (used + len > budget) break;
            out.appendCodePoint(cp); used += len; i += Character.charCount(cp);
        }
        String body = out.toString().trim(); if (body.isEmpty()) body = "灵析助手";
        return body + ext;
    }

    /**
     * Bytes needed for one code point in UTF-8: 1 up to U+007F, 2 up to U+07FF, 3 up to U+FFFF,
     * and 4 above.
     */
    private static int utf8Width(int cp) { if (cp < 0x80) return 1; if (cp < 0x800) return 2; if (cp < 0x10000) return 3; return 4; }

    /**
     * Walks by code point, so a surrogate pair counts as 4 bytes, not 3 + 3.
     */
    private static int utf8Len(String s) { int n = 0; for (int i = 0; i < s.length(); ) { int cp = s.codePointAt(i); n += utf8Width(cp); i += Character.charCount(cp); } return n; }

    /**
     * Unknown endings, including .m4v, are labelled video/mp4.
     */
    private static String mimeOf(String name) {
        String lo = name.toLowerCase(Locale.US);
        if (lo.endsWith(".mkv")) return "video/x-matroska";
        if (lo.endsWith(".webm")) return "video/webm";
        if (lo.endsWith(".mov")) return "video/quicktime";
        if (lo.endsWith(".ts")) return "video/mp2t";
        return "video/mp4";
    }

    /**
     * Reads the legacy "_data" column for the file path. A missing column, an empty cursor or any
     * exception gives null, and the caller then relies on the update count instead.
     */
    private String mediaPath(Uri uri) {
        Cursor c = null;
        try {
            c = host.getContentResolver().query(uri, new String[]{ "_data" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable ignored) { }
        finally { try { if (c != null) c.close(); } catch (Throwable ignored) { } }
        return null;
    }

    /**
     * A stale record, or one without a parse id, is parsed again from its link. A gallery record
     * that lost its images on reload is parsed again too. Otherwise the field shows the record's
     * link and the stored item opens directly as a grid or in the player.
     */
    private void openRecord(final Rec rec) {
        if (rec == null || rec.item == null) return;
        if (needsReparse(rec)) { reparseRecord(rec, false); return; }
        if (rec.parseId == null || rec.parseId.isEmpty()) { host.toast("这条记录没存下原始链接，重新粘贴解析一次吧"); return; }

        if (rec.gallery && !rec.item.isGallery()) {
            reparseRecord(rec, false, "重启后图集明细没存下");
            return;
        }

        if (rec.src != null && input != null) {
            String current = input.getText().toString().trim();
            if (!rec.src.equals(current)) { input.setText(rec.src); input.setSelection(input.getText().length()); }
        }

        parseId = rec.parseId;
        playerIndex = rec.index;
        playerItem = rec.item;
        if (rec.item.isGallery()) {
            openGallery(rec.index, rec.item);
            syncPlayerActions();
            renderJobs();
            return;
        }

        String title = (rec.title != null && !rec.title.isEmpty()) ? rec.title : "视频";
        String url = host.baseUrl + "/api/video/play?parse_id=" + enc(rec.parseId) + "&index=" + rec.index;
        openPlayer(title, url, rec.item);
        syncPlayerActions();
        renderJobs();
    }

    /**
     * Only records that kept their source link can be parsed again; without a parse id or past the
     * TTL, they must be.
     */
    private boolean needsReparse(Rec rec) {
        if (rec == null || rec.src == null || rec.src.isEmpty()) return false;
        return rec.parseId == null || rec.parseId.isEmpty() || stale(rec);
    }

    /**
     * A missing timestamp counts as stale. For example, a record last used 26 minutes ago exceeds
     * the 25-minute TTL.
     */
    private boolean stale(Rec rec) {
        return rec == null || rec.at <= 0 || System.currentTimeMillis() - rec.at > REC_TTL_MS;
    }

    private void reparseRecord(Rec rec, boolean download) {
        reparseRecord(rec, download, null);
    }

    /**
     * Stores the record and the play-or-save intent in pendingRec, puts the link in the field and
     * starts a normal parse. finishParse then matches the item and acts.
     */
    private void reparseRecord(Rec rec, boolean download, String reason) {
        if (rec == null || rec.src == null || rec.src.isEmpty()) { host.toast("这条记录没存下原始链接，重新粘贴解析一次吧"); return; }
        if (baseEmpty()) return;
        if (normalizeInput(rec.src) == null) {
            host.toast("这条记录里的链接认不出来了，重新粘贴解析一次吧");
            return;
        }
        // Cancelling first bumps gen, so the older parse cannot call finishParse and consume
        // pendingRec.
        if (parsing) cancelParse();
        pendingRec = rec; pendingDownload = download;
        String why = reason == null ? "记录过期了" : reason;
        host.toast(download ? why + "，正在重新解析，拿到直链就开下…" : why + "，正在重新解析…");
        input.setText(rec.src);
        input.setSelection(input.getText().length());
        startParse();
    }

    /**
     * Points the record at the new parse id and item and refreshes its time, so it is fresh again
     * for the next TTL window.
     */
    private void refreshRecord(Rec rec, int index, Item item) {
        if (rec == null || item == null || index < 0) return;
        rec.parseId = parseId; rec.index = index; rec.title = item.title; rec.item = item;
        rec.gallery = item.isGallery();
        rec.at = System.currentTimeMillis();
        String src = currentSrc(); if (src != null) rec.src = src;
        saveRecords();
    }

    private int matchItem(Rec rec, int fallback) {
        if (rec != null && rec.title != null && !rec.title.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (item != null && item.valid && rec.title.equals(item.title)) return i;
            }
        }
        return fallback;
    }

    /**
     * Same checks as openRecord. An existing job for the record is retried unless running;
     * otherwise download runs with parseId temporarily set to the record's id.
     */
    private void downloadRecord(Rec rec) {
        if (rec == null || rec.item == null) return;
        if (needsReparse(rec)) { reparseRecord(rec, true); return; }
        if (rec.parseId == null || rec.parseId.isEmpty()) { host.toast("这条记录没存下原始链接，重新粘贴解析一次再下载"); return; }

        if (rec.gallery && !rec.item.isGallery()) {
            reparseRecord(rec, true, "重启后图集明细没存下");
            return;
        }
        Job j = jobOf(rec);
        if (j != null) {
            if ("running".equals(j.status)) return;
            retrySave(j);
            return;
        }

        String old = parseId;
        parseId = rec.parseId;
        try { download(rec.index, rec.item); } finally { parseId = old; }
    }

    /**
     * Opens without connecting: 8 s connect, 30 s read, redirects followed. Header entries with a
     * null key or value are skipped.
     */
    private static HttpURLConnection openVideo(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    c.setRequestProperty(e.getKey(), e.getValue());
                }
            }
        }
        return c;
    }

    /**
     * Copies one video into the DCIM subfolder on the calling thread. API 29 and up uses a pending
     * MediaStore row, older versions a plain file. Progress and the result are posted to the UI
     * thread. Nothing is left behind unless the stream was fully written and closed.
     */
    void saveStream(Job j, String filename, String jobId) {
        HttpURLConnection c = null;
        InputStream in = null;
        OutputStream out = null;
        Uri media = null;          // API 29+：MediaStore 记录，失败要把脏占位删掉
        File direct = null;        // API < 29：直接写好的文件
        boolean written = false;   // 输出流已完整写完并关闭
        boolean finishOk = false;
        String err = null;
        try {
            c = openVideo(j.url, j.directHeaders);
            int code = c.getResponseCode();
            // A non-200 direct answer with a proxy available switches to the proxy. On success the
            // job is rewritten, so later retries go straight to the proxy.
            if (code != 200 && j.proxyUrl != null) {
                // 直连不通就换代理源重来
                try { c.disconnect(); } catch (Throwable ignore) {}
                c = openVideo(j.proxyUrl, null);
                code = c.getResponseCode();
                if (code == 200) {
                    j.url = j.proxyUrl;
                    j.proxyUrl = null;
                    j.directHeaders = null;
                }
            }
            if (code != 200) {
                throw new IOException("接口返回 " + code);
            }
            // −1 when the server sends no length, which selects the unknown-length progress path.
            long total = c.getContentLength();
            String mime = mimeOf(filename);
            if (Build.VERSION.SDK_INT >= 29) {
                long added = System.currentTimeMillis();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
                cv.put(MediaStore.Video.Media.MIME_TYPE, mime);
                cv.put(MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_DCIM + "/灵析助手");
                // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so 1700000000123 ms is
                // stored here as 1700000000.
                cv.put(MediaStore.Video.Media.DATE_ADDED, added / 1000);
                cv.put(MediaStore.Video.Media.DATE_TAKEN, added);
                // Pending hides the row from other apps until it is published below.
                cv.put(MediaStore.Video.Media.IS_PENDING, 1);
                media = host.getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                if (media == null) {
                    throw new IOException("相册不接受写入");
                }
                out = host.getContentResolver().openOutputStream(media);
            } else {
                File dir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "灵析助手");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new IOException("建不了相册目录");
                }
                direct = new File(dir, filename);
                out = new FileOutputStream(direct);
            }
            if (out == null) {
                throw new IOException("打不开输出流");
            }
            in = c.getInputStream();
            byte[] buf = new byte[65536];
            long done = 0;
            long lastRep = 0;
            int lastPct = Integer.MIN_VALUE;
            int n;
            while ((n = in.read(buf)) > 0) {
                // Checked before each write, so a cancel takes effect within one 64 KB chunk.
                if (!jobId.equals(saveJobId)) {
                    throw new IOException("已取消");
                }
                out.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (total > 0) {
                    // Reports only when the percent changes and more than 400 ms passed. For
                    // example, 5,242,880 of 20,971,520 bytes is 25.
                    int pct = (int) (done * 100 / total);
                    if (pct != lastPct && now - lastRep > 400) {
                        lastPct = pct;
                        lastRep = now;
                        postSaveProgress(jobId, pct, done, total);
                    }
                } else if (now - lastRep > 700) {
                    lastRep = now;
                    postSaveProgress(jobId, -1, done, 0);
                }
            }
            out.flush();
            out.close();
            out = null;
            // Set only after a clean close. From here on the cleanup in finally keeps the file
            // even if publishing fails.
            written = true;
            // 有谁收进相册就算存好：MediaStore 拿到地址，或者落盘的文件让扫描器认下
            boolean inLibrary = false;
            if (Build.VERSION.SDK_INT >= 29 && media != null) {
                ContentValues published = new ContentValues();
                published.put(MediaStore.Video.Media.IS_PENDING, 0);
                int rows = host.getContentResolver().update(media, published, null, null);
                String path = mediaPath(media);
                if (path != null) {
                    MediaScannerConnection.scanFile(host, new String[]{path},
                        new String[]{mime}, null);
                    inLibrary = true;
                } else {
                    // Without a path, a successful update of at least one row still counts as in
                    // the library.
                    inLibrary = rows > 0;
                }
            } else if (direct != null) {
                MediaScannerConnection.scanFile(host,
                    new String[]{direct.getAbsolutePath()}, new String[]{mime}, null);
                inLibrary = true;
            }
            if (inLibrary) {
                finishOk = true;
            } else if (media != null) {
                err = "文件已写到 DCIM/灵析助手，但系统相册没收录它";
            }
        } catch (Throwable t) {
            err = Api.describe(t);
        } finally {
            if (out != null) {
                try { out.close(); } catch (Throwable ignore) {}
            }
            if (in != null) {
                try { in.close(); } catch (Throwable ignore) {}
            }
            if (c != null) {
                c.disconnect();
            }
            // 没写完就清理掉写了一半的文件
            if (!written) {
                if (media != null) {
                    try { host.getContentResolver().delete(media, null, null); } catch (Throwable ignore) {}
                }
                if (direct != null) {
                    try { direct.delete(); } catch (Throwable ignore) {}
                }
            }
        }
        // Posted in every case, including cancel; postSaveFinished ignores it once saveJobId has
        // moved on.
        postSaveFinished(jobId, finishOk, err);
    }

    /**
     * Runs on the UI thread and drops reports for a job no longer being saved. Speed is a moving
     * average weighting the old value 0.6 and the new sample 0.4. For example, 1,000,000 B/s with
     * a new sample of 2,000,000 gives 1,400,000.
     */
    private void postSaveProgress(String jobId, int pct, long done, long total) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                Job j = findJob(jobId);
                if (j == null || !jobId.equals(saveJobId)) {
                    return;
                }
                long now = System.currentTimeMillis();
                if (j.lastT > 0 && now > j.lastT && done >= j.lastB) {
                    double sp = (done - j.lastB) * 1000.0 / (now - j.lastT);
                    j.speed = j.speed > 0 ? j.speed * 0.6 + sp * 0.4 : sp;
                    j.hasSpeed = j.speed > 0;
                }
                j.lastT = now;
                j.lastB = done;
                j.hasPercent = total > 0 && pct >= 0;
                j.percent = j.hasPercent ? pct : 0;
                j.downloaded = done;
                j.total = total;
                j.hasTotal = total > 0;
                renderJobs();
            }
        });
    }

    /**
     * Finalises the job only if it is still the current save, then clears saveJobId. A gallery
     * success advances the queue; any failure clears the whole queue.
     */
    private void postSaveFinished(String jobId, boolean ok, String err) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (!jobId.equals(saveJobId)) {
                    return;                      // 已经被取消或换了一轮，别回写
                }
                saveJobId = null;
                Job j = findJob(jobId);
                if (j != null) {
                    j.status = ok ? "done" : "failed";
                    j.error = ok ? null : (err != null ? err : "未知原因");
                    j.hasSpeed = false;
                    if (ok) {
                        j.hasPercent = true;
                        j.percent = 100;
                    }
                }
                renderJobs();
                if (ok) {
                    if (j != null && j.gallery) {
                        // 串行传队列里的一颗：存完自动接下一颗
                        host.toast("已存入相册「灵析助手」（"
                            + (j.galleryLive ? "动图动轨" : "图片") + "）");
                        advanceGalleryQueue();
                    } else {
                        host.toast("已存入相册，打开相册找「灵析助手」");
                    }
                } else {
                    // 传图那条流水线作废：别让残段接着传
                    galleryQueueIds.clear();
                    galleryCursor = -1;
                    host.toastLong("没存下来：" + (err != null ? err : "未知原因"));
                }
            }
        });
    }

    /**
     * Starts at index 0 or moves to the next index, skipping ids whose job was deleted or is no
     * longer queued or running. When the list runs out, the queue is reset and a completion toast
     * shows.
     */
    private void advanceGalleryQueue() {
        if (galleryQueueIds.isEmpty()) {
            galleryCursor = -1;
            return;
        }
        if (galleryCursor < 0) {
            galleryCursor = 0;
        } else {
            galleryCursor++;
        }
        while (galleryCursor < galleryQueueIds.size()) {
            Job j = findJob(galleryQueueIds.get(galleryCursor));
            if (j != null && ("queued".equals(j.status) || "running".equals(j.status))) {
                beginSave(j);
                return;
            }
            galleryCursor++;
        }
        galleryQueueIds.clear();
        galleryCursor = -1;
        host.toast("图集下载完成");
    }
    // 把远程图下载到 DCIM，登记进 MediaStore，让系统相册能看到。
    private void saveImageStream(final Job job, final String fileName, final String jobId) {
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        Uri pending = null;
        boolean done = false;
        String err = null;
        // 输出流关掉以后再出错，已写好的文件留着不删
        boolean keep = false;
        try {
            con = openVideo(job.url, job.directHeaders);
            int code = con.getResponseCode();
            if (code != 200) throw new IOException("接口返回 " + code);
            long total = con.getContentLength();
            String mime = imageMimeOf(fileName);
            if (Build.VERSION.SDK_INT >= 29) {
                long now = System.currentTimeMillis();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/灵析助手");
                cv.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000L);
                cv.put(MediaStore.MediaColumns.DATE_TAKEN, now);
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                pending = host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (pending != null) out = host.getContentResolver().openOutputStream(pending);
                else throw new IOException("相册不接受写入");
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "灵析助手");
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("建不了相册目录");
                file = new File(dir, fileName);
                out = new FileOutputStream(file);
            }
            if (out == null) throw new IOException("打不开输出流");
            in = con.getInputStream();
            byte[] buf = new byte[32 * 1024];
            int n;
            long doneBytes = 0, lastPublish = 0;
            while ((n = in.read(buf)) > 0) {
                if (!jobId.equals(saveJobId)) throw new IOException("已取消");
                out.write(buf, 0, n);
                doneBytes += n;
                long now2 = System.currentTimeMillis();
                if (total > 0 && galleryQueueIds.size() > 1 && now2 - lastPublish > 400) {
                    postSaveProgress(jobId, (int) (doneBytes * 100 / Math.max(1, total)), doneBytes, total);
                    lastPublish = now2;
                }
            }
            out.flush();
            out.close();
            out = null;
            keep = true;
            if (pending != null) {
                ContentValues published = new ContentValues();
                published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                int updated = host.getContentResolver().update(pending, published, null, null);
                String realPath = mediaPath(pending);
                if (realPath != null) {
                    MediaScannerConnection.scanFile(host, new String[]{realPath}, new String[]{mime}, null);
                    done = true;
                } else if (updated > 0) {
                    done = true;
                } else {
                    err = "文件已写到 DCIM/灵析助手，但系统相册没收录它";
                }
            } else if (file != null) {
                MediaScannerConnection.scanFile(host, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
                done = true;
            }
        } catch (Throwable t) {
            done = false;
            err = Api.describe(t);
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ignore) {}
            if (in != null) try { in.close(); } catch (Throwable ignore) {}
            if (con != null) con.disconnect();
            if (!keep) {
                if (pending != null) try { host.getContentResolver().delete(pending, null, null); } catch (Throwable ignore) {}
                if (file != null) try { file.delete(); } catch (Throwable ignore) {}
            }
        }
        postSaveFinished(jobId, done, err);
    }

    /**
     * Unknown endings are labelled image/jpeg, matching the ".jpg" that galleryName appends.
     */
    private static String imageMimeOf(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif")) return "image/gif";
        return "image/jpeg";
    }

    /**
     * Shows the history in a dialog 92% of the screen wide, with a transparent window background
     * so the rounded panel shows. The list height is capped after layout by capScroll.
     */
    void showRecordsDialog() {
        Dialog dlg = new Dialog(host);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean night = MainActivity.night;
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(host.solid(night ? 0xFF161C28 : 0xFFFFFFFF, 32.0F));
        root.setPadding(dp(20), dp(20), dp(20), dp(12));
        LinearLayout head = host.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(host.titleText("解析记录"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = host.chipButton("关闭", 0xFF55678A, C_SOFT, 0x262563EB);
        close.setOnClickListener(v -> dlg.dismiss());
        head.addView(close, host.wrap(0));
        root.addView(head, host.wide(0, 0));
        TextView tip = host.bodyText("「打开」接着看，「下载」存进相册。超过 30 分钟的记录会用存下来的原始链接自动重新解析一次。");
        tip.setTextSize(11.5F);
        root.addView(tip, host.wrap(4));
        final LinearLayout body = host.col();
        ScrollView scroll = new ScrollView(host);
        scroll.setClipToPadding(false);
        scroll.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, host.wide(8, 0));
        fillRecordsList(body, dlg);
        capScroll(scroll, body);
        dlg.setContentView(root);
        Window window = dlg.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.width = (int) (host.getResources().getDisplayMetrics().widthPixels * 0.92F);
            window.setAttributes(attrs);
        }
        dlg.show();
    }

    /**
     * Posted so the list is measured first. The scroll area takes the list's height up to 62% of
     * the screen, and the full cap while the height is still 0.
     */
    private void capScroll(ScrollView scroll, View body) {
        final int cap = (int) (host.getResources().getDisplayMetrics().heightPixels * 0.62F);
        body.post(() -> {
            int h = body.getMeasuredHeight();
            if (h <= 0) h = cap;
            h = Math.min(h, cap);
            ViewGroup.LayoutParams lp = scroll.getLayoutParams();
            if (lp != null && lp.height != h) {
                lp.height = h;
                scroll.setLayoutParams(lp);
            }
        });
    }

    /**
     * Rebuilds the filter row and the rows for the active filter. It is called again after every
     * filter change, clear or delete, so the dialog always reflects the current lists.
     */
    private void fillRecordsList(final LinearLayout body, final Dialog dlg) {
        if (body == null) return;
        body.removeAllViews();
        LinearLayout filters = host.row();
        filters.setGravity(Gravity.CENTER_VERTICAL);
        filters.addView(filterChip("全部", FILTER_ALL, body, dlg), host.wrap(0));
        LinearLayout.LayoutParams second = host.wrap(0);
        second.leftMargin = dp(8);
        filters.addView(filterChip("已下载", FILTER_DONE, body, dlg), second);
        filters.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1));
        TextView clearFinished = host.chipButton("清空", 0xFF55678A, C_SOFT, 0x262563EB);
        clearFinished.setOnClickListener(v -> {
            clearFinishedJobs();
            fillRecordsList(body, dlg);
        });
        filters.addView(clearFinished, host.wrap(0));
        body.addView(filters, host.wide(0, 0));
        int shown = 0;
        for (int i = 0; i < records.size(); i++) {
            Rec rec = records.get(i);
            if (recFilter == FILTER_DONE && !isDone(rec)) continue;
            body.addView(recordRow(rec, body, dlg), host.wide(8, 0));
            shown++;
        }
        if (shown == 0) {
            TextView empty = host.bodyText(records.isEmpty() ? "还没有解析记录。回视频页粘一条链接，解析完就会留在这里。" : "这个筛选下没有记录。");
            empty.setTextSize(13);
            body.addView(empty, host.wrap(8));
        }
    }

    /**
     * The chip is drawn filled when it is the active filter. Tapping the active one does nothing.
     */
    private TextView filterChip(String label, final int value, final LinearLayout body, final Dialog dlg) {
        boolean on = recFilter == value;
        TextView chip = host.chipButton(label, on ? 0xFFFFFFFF : 0xFF55678A, on ? 0xFF2F7BF6 : C_SOFT, on ? 0 : 0x262563EB);
        chip.setOnClickListener(v -> {
            if (recFilter == value) return;
            recFilter = value;
            fillRecordsList(body, dlg);
        });
        return chip;
    }

    /**
     * Each row shows the title, then the site, age and saved state, then open, save and delete.
     * Open and save dismiss the dialog before acting.
     */
    private View recordRow(final Rec rec, final LinearLayout body, final Dialog dlg) {
        LinearLayout row = host.card(16);
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView title = host.titleText(rec.title == null || rec.title.isEmpty() ? "（无标题）" : rec.title);
        title.setTextSize(15);
        title.setTextColor(MainActivity.night ? 0xFFE9EEF8 : 0xFF14213A);
        title.setMaxLines(2);
        row.addView(title, host.wrap(0));
        StringBuilder sub = new StringBuilder();
        String site = siteOf(rec.src);
        if (!site.isEmpty()) sub.append(site);
        String when = ago(rec.at);
        if (!when.isEmpty()) {
            if (sub.length() > 0) sub.append("  ·  ");
            sub.append(when);
        }
        if (isDone(rec)) {
            if (sub.length() > 0) sub.append("  ·  ");
            sub.append("已存入相册");
        }
        if (sub.length() > 0) {
            TextView subline = host.bodyText(sub.toString());
            subline.setTextSize(11.5F);
            subline.setSingleLine(true);
            subline.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(subline, host.wrap(4));
        }
        LinearLayout actions = host.row();
        // "Playing" requires the same parse id and index as the card and a visible card.
        boolean playing = rec.parseId != null && rec.parseId.equals(parseId)
                && rec.index == playerIndex && playerCard != null && playerCard.getVisibility() == View.VISIBLE;
        TextView open = host.chipButton(playing ? "正在放" : "打开", 0xFF1D4ED8, C_SOFT, 0x262563EB);
        open.setOnClickListener(v -> {
            dlg.dismiss();
            openRecord(rec);
        });
        LinearLayout.LayoutParams openLp = host.wrap(0);
        openLp.rightMargin = dp(8);
        actions.addView(open, openLp);
        TextView download = host.chipButton(isDone(rec) ? "再存一次" : "下载", 0xFF55678A, C_SOFT, 0x262563EB);
        download.setOnClickListener(v -> {
            dlg.dismiss();
            downloadRecord(rec);
        });
        LinearLayout.LayoutParams downLp = host.wrap(0);
        downLp.rightMargin = dp(8);
        actions.addView(download, downLp);
        TextView remove = host.chipButton("删除", 0xFF55678A, C_SOFT, 0x262563EB);
        remove.setOnClickListener(v -> {
            records.remove(rec);
            saveRecords();
            renderJobs();
            fillRecordsList(body, dlg);
            host.toast("已删除这条记录");
        });
        actions.addView(remove, host.wrap(0));
        row.addView(actions, host.wide(12, 0));
        return row;
    }

    /**
     * A record counts as saved only while its matching job exists with status "done", so clearing
     * jobs also clears this mark.
     */
    private boolean isDone(Rec rec) {
        Job job = jobOf(rec);
        return job != null && "done".equals(job.status);
    }

    private static String siteOf(String src) {
        if (src == null || src.isEmpty()) return "";
        try {
            String host = URI.create(src).getHost();
            if (host == null) return "";
            return host.startsWith("www.") ? host.substring(4) : host;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Rounds down to the largest whole unit. For example, 90 minutes shows as 1 hour ago; anything
     * under a minute shows as just now.
     */
    private static String ago(long ts) {
        if (ts <= 0) return "";
        long d = System.currentTimeMillis() - ts;
        if (d < 60_000) return "刚刚";
        if (d < 3_600_000) return (d / 60_000) + " 分钟前";
        if (d < 86_400_000) return (d / 3_600_000) + " 小时前";
        return (d / 86_400_000) + " 天前";
    }

    /**
     * Registers at most one listener. The current clip is recorded first, so only later copies
     * trigger. The listener skips when auto-parse is off, a parse is running, or the text is
     * unchanged, and starts a parse when a link can be extracted.
     */
    private void watchClipboard(boolean on) {
        ClipboardManager cm = null;
        try { cm = (ClipboardManager) host.getSystemService(android.content.Context.CLIPBOARD_SERVICE); }
        catch (Throwable ignored) {}
        if (cm == null) return;
        if (on) {
            if (clipListener != null) return;
            // Remember the current clip so only later changes trigger a parse.
            lastClip = host.clipboardText();
            clipListener = () -> {
                if (!host.autoParse() || parsing) return;
                String clip = host.clipboardText();
                if (clip == null || clip.equals(lastClip)) return;
                lastClip = clip;
                String link = normalizeInput(clip);
                if (link == null) return;
                if (input != null) {
                    input.setText(link);
                    input.setSelection(input.getText().length());
                    host.toast("已自动粘贴，开始解析…");
                    startParse();
                }
            };
            cm.addPrimaryClipChangedListener(clipListener);
        } else {
            if (clipListener != null) {
                cm.removePrimaryClipChangedListener(clipListener);
                clipListener = null;
            }
        }
    }

    /**
     * Reapplies the seek bar tint for a visible card, refreshes the job list and starts watching
     * the clipboard.
     */
    @Override public void onShow() {
        if (playerCard != null && playerCard.getVisibility() == View.VISIBLE) themeSeek();
        renderJobs();
        watchClipboard(true);
    }

    /**
     * Pauses playback and stops watching the clipboard while the screen is hidden.
     */
    @Override public void onHide() {
        pausePlayer();
        hideKeyboard();
        watchClipboard(false);

        host.setNight(host.nightOn());
    }

    @Override public void refresh() { renderJobs(); }

    /**
     * Back steps out in order: fullscreen, then an open gallery, then the player, then a running
     * parse. It returns false only when none of these applies.
     */
    @Override public boolean onBack() {
        if (playerFullscreen) { setFullscreen(false); return true; }
        if (playerItem != null && playerItem.isGallery() && playerCard != null
                && playerCard.getVisibility() == View.VISIBLE) { closeGallery(); return true; }
        if (playerCard != null && playerCard.getVisibility() == View.VISIBLE) { closePlayer(); return true; }
        if (parsing) { cancelParse(); host.toast("已取消解析"); return true; }
        return false;
    }

    /**
     * Returns true, after a toast, when no backend address is set; callers stop there.
     */
    private boolean baseEmpty() {
        if (host.baseUrl == null || host.baseUrl.isEmpty()) { host.toast("请先在设置里填好接口地址"); return true; }
        return false;
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm =
                    (InputMethodManager) host.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null && input != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }

    /**
     * One parse result, filled from the server's item JSON by itemsOf or from a saved record by
     * loadRecords. An item is valid and has sound until the data says otherwise.
     */
    static final class Item {
        String source, title, cover, directUrl, ext, resolvedBy, identifier, err;
        boolean valid = true, hasAudio = true;
        /**
         * Set once the direct URL failed to play; directUsable then ignores the direct URL.
         */
        boolean directBad;

        Map<String, String> directHeaders;

        List<String> imageList, imageLiveList;
        /**
         * True only for an in-range index whose live entry is a non-empty string.
         */
        boolean hasLive(int i) { return imageLiveList != null && i >= 0 && i < imageLiveList.size()
                && imageLiveList.get(i) != null && !imageLiveList.get(i).isEmpty(); }
        /**
         * Not a gallery without images; with images, an empty direct URL or one equal to an image or
         * live URL counts as a gallery.
         */
        boolean isGallery() {
            if (imageList == null || imageList.isEmpty()) return false;
            if (directUrl == null || directUrl.isEmpty()) return true;
            for (int i = 0; i < imageList.size(); i++) if (directUrl.equals(imageList.get(i))) return true;
            if (imageLiveList != null) {
                for (String u : imageLiveList)
                    if (u != null && directUrl.equals(u)) return true;
            }
            return false;
        }
    }

    /**
     * Draws the icon four times, shifted diagonally by off pixels and tinted dark, then once in
     * white on top. This gives a dark outline that stays readable over bright video.
     */
    private static final class Halo extends Drawable {
        private final Drawable src;
        private final int off;
        Halo(Drawable src, int off) { this.src = src; this.off = off; }

        @Override public void draw(Canvas c) {
            src.setBounds(getBounds());
            src.setColorFilter(new PorterDuffColorFilter(0xCC000000, PorterDuff.Mode.SRC_IN));
            for (int dx = -off; dx <= off; dx += 2 * off)
                for (int dy = -off; dy <= off; dy += 2 * off) {
                    if (dx == 0 && dy == 0) continue;
                    c.save(); c.translate(dx, dy); src.draw(c); c.restore();
                }
            src.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
            src.draw(c);
        }
        @Override public void setAlpha(int a) { src.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { src.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return src.getIntrinsicWidth(); }
        @Override public int getIntrinsicHeight() { return src.getIntrinsicHeight(); }
    }

    /**
     * The direct URL is used only when it starts with "http", has a header map and has not failed
     * before.
     */
    private static boolean directUsable(Item i) {
        return i != null && !i.directBad
            && i.directHeaders != null && i.directUrl != null && i.directUrl.startsWith("http");
    }

    /**
     * Copies only User-Agent and Referer from the row's header object. A row with the object but
     * neither key yields an empty map, which still counts as having headers.
     */
    private static Map<String, String> directHeaders(JSONObject row) {
        if (row == null || !row.has("direct_headers") || row.isNull("direct_headers")) return null;
        JSONObject h = row.optJSONObject("direct_headers");
        if (h == null) return null;
        Map<String, String> m = new HashMap<>();
        String ua = opt(h, "User-Agent"), ref = opt(h, "Referer");
        if (ua != null) m.put("User-Agent", ua);
        if (ref != null) m.put("Referer", ref);
        return m;
    }

    /**
     * Maps each item object to an Item and skips entries that are not objects. Image lists are
     * deduplicated against the last kept URL. Live clips are kept only when their list matches the
     * deduplicated image count and contains at least one URL.
     */
    private static List<Item> itemsOf(JSONObject root) {
        List<Item> out = new ArrayList<>();
        if (root == null) return out;
        JSONArray arr = root.optJSONArray("items");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            Item item = new Item();
            item.source = opt(it, "source");
            item.title = opt(it, "title");
            item.cover = opt(it, "cover_url");
            item.ext = opt(it, "ext");
            item.identifier = opt(it, "identifier");
            item.err = opt(it, "err_msg");
            item.resolvedBy = opt(it, "resolved_by");
            item.valid = it.optBoolean("with_valid_download_url", false);
            item.hasAudio = it.optBoolean("has_audio", true);
            item.directUrl = opt(it, "download_url");
            item.directHeaders = directHeaders(it);
            JSONArray il = it.optJSONArray("image_list");
            if (il != null && il.length() > 0) {
                List<String> imgs = new ArrayList<>();
                String prevKey = null;
                for (int m = 0; m < il.length(); m++) {
                    String u = opt(il, m);
                    if (u == null || u.isEmpty()) continue;
                    // Drops a URL equal to the last kept one or extending it. For example,
                    // "a.jpg?x=1" after "a.jpg" is dropped.
                    if (prevKey == null) { imgs.add(u); prevKey = u; }
                    else if (u.equals(prevKey) || (u.length() > prevKey.length() && u.startsWith(prevKey))) continue;
                    else { imgs.add(u); prevKey = u; }
                }
                if (!imgs.isEmpty()) item.imageList = imgs;
            }
            JSONArray lv = it.optJSONArray("image_live_list");
            // Lengths must match, so live entry i pairs with image i; otherwise live clips are
            // ignored for the item.
            if (lv != null && item.imageList != null && lv.length() == item.imageList.size()) {
                List<String> lst = new ArrayList<>(lv.length());
                boolean any = false;
                for (int m = 0; m < lv.length(); m++) {
                    String u = opt(lv, m);
                    lst.add(u);
                    if (u != null && !u.isEmpty()) any = true;
                }
                if (any) item.imageLiveList = lst;
            }
            out.add(item);
        }
        return out;
    }

    /**
     * JSON null, an absent key, an empty string and the literal text "null" all come back as null.
     */
    private static String opt(JSONObject o, String k) {
        if (o == null || o.isNull(k)) return null;
        String s = o.optString(k, "");
        return (s == null || s.isEmpty() || "null".equals(s)) ? null : s;
    }

    private static String opt(JSONArray a, int idx) {
        if (a == null || a.isNull(idx)) return null;
        String s = a.optString(idx, "");
        return (s == null || s.isEmpty() || "null".equals(s)) ? null : s;
    }

    private static List<String> extractLinks(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        int from = 0;
        while (true) {
            int a = text.indexOf("http://", from), b = text.indexOf("https://", from);
            int p = (a < 0) ? b : (b < 0 ? a : Math.min(a, b));
            if (p < 0) break;
            int e = p;
            while (e < text.length()) {
                char c = text.charAt(e);
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '，' || c == '。'
                        || c == '"' || c == '<' || c == '>') break;
                e++;
            }
            String link = text.substring(p, e);
            while (link.length() > 0 && ".,;:!?、）)】]』」".indexOf(link.charAt(link.length() - 1)) >= 0)
                link = link.substring(0, link.length() - 1);
            if (!link.isEmpty() && seen.add(link)) out.add(link);
            // The scan resumes at the end of this link, so a link is never matched twice.
            from = Math.max(e, p + 1);
        }
        return out;
    }

    /**
     * Same rules as extractLinks, but only the first link is returned, or null when there is none.
     */
    private static String normalizeInput(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.isEmpty()) return null;
        int a = t.indexOf("http://"), b = t.indexOf("https://");
        int p = (a < 0) ? b : (b < 0 ? a : Math.min(a, b));
        if (p < 0) return null;
        int e = p;
        while (e < t.length()) {
            char c = t.charAt(e);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '，' || c == '。'
                    || c == '"' || c == '<' || c == '>') break;
            e++;
        }
        String link = t.substring(p, e);
        while (link.length() > 0 && ".,;:!?、）)】]』」".indexOf(link.charAt(link.length() - 1)) >= 0)
            link = link.substring(0, link.length() - 1);
        return link.isEmpty() ? null : link;
    }

    /**
     * Form-encodes as UTF-8 (spaces become '+'); null encodes as an empty string.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Throwable e) { return s == null ? "" : s; }
    }

    /**
     * Unknown statuses are shown as they are, and null as an empty string.
     */
    private static String statusName(String s) {
        if ("running".equals(s)) return "下载中";
        if ("queued".equals(s)) return "排队中";
        if ("done".equals(s)) return "已完成";
        if ("failed".equals(s)) return "失败";
        return s == null ? "" : s;
    }

    private static int colorOf(String s) {
        if ("done".equals(s)) return MainActivity.sem(C_OK);
        if ("running".equals(s)) return MainActivity.skin(0xFF1D4ED8);
        if ("failed".equals(s)) return MainActivity.sem(C_BAD);
        return MainActivity.skin(0xFF8494AD);
    }

    /**
     * Binary units: 1536 gives "2 KB", 5,242,880 gives "5.0 MB", and 0 or less gives "0 B".
     */
    static String bytes(long b) {
        if (b <= 0) return "0 B";
        if (b < 1024) return b + " B";
        double k = b / 1024.0;
        if (k < 1024) return String.format(Locale.US, "%.0f KB", k);
        double m = k / 1024.0;
        if (m < 1024) return String.format(Locale.US, "%.1f MB", m);
        return String.format(Locale.US, "%.2f GB", m / 1024.0);
    }

    /**
     * Blank for zero or negative rates, so callers can append it without a check.
     */
    static String speed(double bps) { return bps <= 0 ? "" : bytes((long) bps) + "/s"; }

}
