package com.garnevik.app;
import android.content.ClipboardManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Home screen for parsing links and playing results. The view tree is built once in view() and
 * reused after that.
 */
final class VideoScreen implements Screen {

    /**
     * Child index in flowBox where the player card goes. statusText is child 0, so the card sits
     * right after it. Insertions clamp this to the current child count so addView never gets an
     * index out of range.
     */
    private static final int FLOW_PLAYER_AT = 1;
    private static final String KEY_BATCH_TIP = "batch_tip_shown";

    private static final int BATCH_MAX = 30;
    private static final int BATCH_WORKERS = 2;
    private static final int BUSY_MAX_RETRY = 3;

    private static final int ADAPT_CHAIN = 12;
    static final int C_BAD = -2544321;
    private static final int C_BAR_BG = 858088427;
    static final int C_OK = -15818898;
    static final int C_SOFT = 337994731;
    private static final int C_STAGE = -16051680;
    private static final int C_WARN = -4959479;
    private static final int OVERLAY_HIDE_MS = 4000;
    private static final int PARSE_TIMEOUT_MS = 60000;
    /**
     * Record lifetime: 1,500,000 ms is 25 minutes.
     */
    private static final long REC_TTL_MS = 1500000L;
    /**
     * 0.5625 is 9/16, the height-to-width ratio of a 16:9 frame.
     */
    private static final float STAGE_BAND = 0.5625F;
    private static final float STAGE_MAX_RATIO = 0.58F;
    private static final int STAGE_MIN_DP = 96;
    private static final String[] CHAIN = {"fast", "ytdlp", "deep"};

    private final MainActivity host;

    private int dp(float v) {
        return host.dp(v);
    }

    static final class Job {
        String id;
        String filename;
        String error;
        String status = "";
        double percent;
        boolean hasPercent;
        long downloaded;
        long total;
        boolean hasTotal;
        double speed;
        boolean hasSpeed;
        int index = -1;
        boolean gallery;
        boolean galleryLive;
        int galleryNo;
        String parseId;
        String title;
        String url;
        Map<String, String> directHeaders;
        long lastB;
        long lastT;
        String proxyUrl;
    }

    static final class BatchEntry {
        /**
         * Entries start QUEUED (0).
         */
        static final int QUEUED = 0;
        static final int RUNNING = 1;
        static final int OK = 2;
        static final int FAILED = 3;

        String url;
        String source;
        int state = QUEUED;
        String parseId;
        String err;
        String title;
        List<Item> items;
        int busyRetry;
    }

    static final class Rec {
        String parseId;
        String title;
        String src;
        long at;
        int index = -1;
        boolean gallery;
        Item item;
    }

    private static final String KEY_RECORDS = "records_v1";
    private static final int REC_MAX = 20;

    static final String GALLERY_ALBUM = "\u7075\u6790\u52a9\u624b";

    private View root;
    private LinearLayout topWrap;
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
    private LinearLayout galleryBox;

    private LinearLayout galleryGrid;

    private TextView galleryInfo;

    private TextView galleryDownload;

    private BitSet gallerySel;

    private TextView statusText;
    private ScrollView scroller;

    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    /**
     * Volatile because it may be read off the main thread; a write on one thread is then visible
     * to the others.
     */
    private volatile String saveJobId;
    private boolean parsing;
    private int gen;
    private String parseId;
    private List<Item> items = new ArrayList<>();
    private String phase = "idle";
    private String notice;
    private List<Item> lastAttempt;
    private String lastAttemptId;
    private String lastAttemptError;
    private String lastClip;
    private int localSeq;
    private long elapsedMs;

    private final List<Job> jobs = new ArrayList<>();
    private final List<Rec> records = new ArrayList<>();
    private final List<String> galleryQueueIds = new ArrayList<>();
    private int galleryCursor = -1;

    private LinearLayout playerCard;

    private FrameLayout playerStage;
    private TextureView playerTexture;
    private Surface playerSurfaceObj;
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
    private boolean playerPrepared;
    private String playerUrl;
    private String playerName;
    private Item playerItem;
    private Item playerDirectItem;
    private int playerIndex = -1;
    private boolean playerHasMore;
    private int playerAttempt;
    private int playerCardPadBottom = -1;
    /**
     * Starts at 16:9 (1.7777778) until a real ratio is known.
     */
    private float playerAspect = 1.7777778F;
    private boolean overlayShown;
    private String srcOverride;
    private boolean seeking;
    private boolean playerFullscreen;
    private int stageRoom = -1;
    private boolean adaptQueued = false;
    private int adaptChain = 0;
    private List<BatchEntry> batch;
    private int batchDone;

    private boolean pendingDownload;
    private Rec pendingRec;
    private int recFilter;

    private String playerAttachTrace = "";

    private boolean playerDisplayAttached;

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread and may touch
     * views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms and keeps running until it is removed from ui.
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
            // Nothing to do if the overlay is already hidden. It only fades while playback is
            // running, so a paused video keeps its controls visible.
            if (!overlayShown) return;
            if (player != null && playerPrepared && player.isPlaying()) {
                fadeOutOverlay();
            }
        }
    };

    VideoScreen(MainActivity host) {
        this.host = host;
    }

    @Override
    public View view() {
        // Later calls return the cached tree. The local root shadows the field, and the field is
        // set only once the whole tree is built.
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
        // Lets content scroll through the bottom padding kept for the navigation bar instead of
        // being clipped above it.
        scroller.setClipToPadding(false);
        flowBox = host.col();
        flowBox.setPadding(dp(16), dp(8), dp(16), navReserve());
        statusText = host.bodyText("");
        statusText.setTextSize(13);
        statusText.setTextColor(MainActivity.skin(0xFF55678A));
        statusText.setVisibility(View.GONE);
        flowBox.addView(statusText, host.wrap(12));

        playerCard = buildPlayerCard();
        playerCard.setVisibility(View.GONE);
        // Index is clamped so this also works if flowBox has fewer children than FLOW_PLAYER_AT.
        flowBox.addView(playerCard, Math.min(FLOW_PLAYER_AT, flowBox.getChildCount()), flowParams());

        resultsBox = host.col();
        flowBox.addView(resultsBox, host.wide(4, 0));

        scroller.addView(flowBox,
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroller take all height left below topWrap.
        root.addView(scroller, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // 滚动区或播放器卡尺寸变化时重新适配舞台
        scroller.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(android.view.View v,
                    int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                // Fires on every layout pass of the scroller, not only when its size changes.
                adaptStageToNavSoon();
            }
        });
        playerCard.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(android.view.View v,
                    int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                adaptStageToNavSoon();
            }
        });

        // Set before loadRecords and the render calls, which run against the finished tree.
        this.root = root;
        loadRecords();
        renderResults();
        renderJobs();
        return this.root;
    }

    // 播放器卡:标题、舞台(画面 + 浮层控件)、相册区、进度条、下载按钮
    private LinearLayout buildPlayerCard() {
        LinearLayout card = host.card(16);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));

        LinearLayout header = host.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        playerTitle = host.bodyText("");
        playerTitle.setTextColor(MainActivity.skin(0xFF14213A));
        playerTitle.setTextSize(13);
        playerTitle.setTypeface(playerTitle.getTypeface(), android.graphics.Typeface.BOLD);
        playerTitle.setSingleLine(false);
        playerTitle.setMaxLines(2);
        playerTitle.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(playerTitle, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(header, host.wrap(0));

        // 舞台:圆角裁剪的容器 + TextureView 画面
        playerStage = new FrameLayout(host);
        playerStage.setBackground(host.solid(0xFF0B1220, 16));
        // Rounded clipping is optional. If it throws, the stage just keeps square corners.
        try {
            playerStage.setClipToOutline(true);
            playerStage.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        } catch (Throwable ignored) { }
        playerTexture = new TextureView(host);
        playerTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                attachDisplay(st, "surfaceAvailable");
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                // A size change attaches the display again, so the player output follows the new
                // surface size.
                attachDisplay(st, "surfaceSizeChanged");
            }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                detachDisplay();
                // Returning true lets TextureView release the SurfaceTexture itself. After this
                // the old texture must not be used.
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) { }
        });
        playerStage.addView(playerTexture, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        playerHint = new TextView(host);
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
        playerClose.setTypeface(playerClose.getTypeface(), android.graphics.Typeface.BOLD);
        playerClose.setGravity(Gravity.CENTER);
        playerClose.setContentDescription("收起");
        playerClose.setBackground(
            host.ripple(ghostPlate(1), 0x33FFFFFF));
        // Shadow keeps the white glyph readable over bright frames.
        playerClose.setShadowLayer(dp(6), 0f, dp(2), 0xCC000000);
        playerClose.setOnClickListener(v -> closePlayer());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(40), dp(40));
        closeLp.gravity = Gravity.START | Gravity.TOP;
        closeLp.topMargin = 0;
        closeLp.leftMargin = 0;
        playerStage.addView(playerClose, closeLp);
        // FrameLayout draws children in order, so bringing these to the front keeps the buttons
        // above the texture and the hint.
        playerClose.bringToFront();

        // 顶部居中的计数角标
        playerCount = host.bodyText("");
        playerCount.setTextSize(11.5f);
        playerCount.setTextColor(0xFFFFFFFF);
        playerCount.setSingleLine(true);
        playerCount.setEllipsize(TextUtils.TruncateAt.END);
        playerCount.setShadowLayer(dp(4), 0f, dp(1), 0x99000000);
        // Never narrower than 80dp, otherwise at most half the stage width.
        playerCount.setMaxWidth(Math.max(dp(80), stageWidth() / 2));
        FrameLayout.LayoutParams countLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        countLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        countLp.topMargin = dp(8);
        playerStage.addView(playerCount, countLp);

        // 浮层控件:快退 / 播放暂停 / 快进
        playerPlay = overlayChip("暂停");
        playerPlay.setContentDescription("播放或暂停");
        playerPlay.setOnClickListener(v -> { togglePlay(); keepOverlayAwake(); });

        TextView back5 = overlayChip("−10s");
        back5.setContentDescription("快退 10 秒");
        back5.setOnClickListener(v -> { nudge(-10_000); keepOverlayAwake(); });
        TextView fwd5 = overlayChip("+10s");
        fwd5.setContentDescription("快进 10 秒");
        fwd5.setOnClickListener(v -> { nudge(10_000); keepOverlayAwake(); });

        // 右上角全屏按钮
        playerFull = new ImageView(host);
        playerFull.setImageDrawable(iconHalo(R.drawable.ic_fullscreen));
        playerFull.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        playerFull.setPadding(dp(8), dp(8), dp(8), dp(8));
        playerFull.setContentDescription("全屏播放");
        playerFull.setBackground(
            host.ripple(ghostPlate(1), 0x33FFFFFF));
        // Toggles fullscreen and restarts the overlay's visible period, so the controls stay up
        // after the tap.
        playerFull.setOnClickListener(v -> { setFullscreen(!playerFullscreen); keepOverlayAwake(); });

        playerOverlay = new LinearLayout(host);
        playerOverlay.setOrientation(LinearLayout.HORIZONTAL);
        playerOverlay.setGravity(Gravity.CENTER_VERTICAL);
        overlayCell(back5);
        overlayCell(playerPlay);
        overlayCell(fwd5);
        FrameLayout.LayoutParams ovLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ovLp.gravity = Gravity.BOTTOM;
        ovLp.bottomMargin = 0;
        playerStage.addView(playerOverlay, ovLp);
        // The overlay row is raised above the texture and hint so its chips get the touches.
        playerOverlay.bringToFront();

        FrameLayout.LayoutParams fsLp = new FrameLayout.LayoutParams(dp(40), dp(40));
        fsLp.gravity = Gravity.END | Gravity.TOP;
        fsLp.topMargin = 0;
        fsLp.rightMargin = 0;
        playerStage.addView(playerFull, fsLp);
        playerFull.bringToFront();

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
        playerSeek.setMax(1000);
        playerSeek.setSplitTrack(false);
        playerSeek.setMinimumHeight(dp(40));
        android.graphics.drawable.GradientDrawable thumb =
                new android.graphics.drawable.GradientDrawable();
        thumb.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        thumb.setColor(0xFF2F7BF6);
        thumb.setSize(dp(16), dp(16));
        try {
            // A failure setting the custom thumb leaves the default one.
            playerSeek.setThumb(thumb);
        } catch (Throwable ignored) { }
        themeSeek();
        playerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int pr, boolean fromUser) {
                // Only user drags update the clock text here. Changes made in code leave it alone.
                if (fromUser) playerClock.setText(clock(pr));
            }
            // The flag is held for the whole drag. The actual seek is sent once on release, not on
            // every progress step.
            @Override public void onStartTrackingTouch(SeekBar sb) { seeking = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                seeking = false;
                // A seek that throws, for example on a player in a bad state, is dropped and the
                // drag just ends.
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
        playerDownload = host.chipButtonMini("开始下载", 0xFFFFFFFF, 0, 0);
        playerDownload.setLetterSpacing(0.1f);
        playerDownload.setPadding(dp(24), dp(8), dp(24), dp(8));
        playerDownload.setBackground(
            host.ripple(host.gradLR(0xFF1E3FBF, 0xFF2F7BF6, 999), 0x33FFFFFF));
        playerDownload.setOnClickListener(v -> onPlayerDownload());
        FrameLayout.LayoutParams dlLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dlLp.gravity = Gravity.CENTER;
        dlRow.addView(playerDownload, dlLp);
        card.addView(dlRow, host.wide(8, 0));

        // A tap on the stage shows or hides the overlay controls.
        playerStage.setOnClickListener(v -> toggleOverlay());
        // 长按舞台:暂停并在独立播放页打开
        playerStage.setOnLongClickListener(v -> {
            // Returning false leaves the long press unconsumed when there is nothing to open.
            if (playerUrl == null || playerUrl.isEmpty()) return false;
            // Pausing first stops the inline player and the standalone page from playing at the
            // same time.
            pausePlayer();
            PlayerActivity.start(host, playerName, playerUrl, host.baseUrl + "/");
            return true;
        });

        // 卡片重新布局时,舞台尺寸与计算值不一致则重新套用比例
        card.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(android.view.View v,
                    int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                // Fullscreen manages the stage size itself, and a hidden card has nothing to fit.
                if (playerFullscreen) return;
                if (playerStage == null || playerCard == null) return;
                if (playerCard.getVisibility() != View.VISIBLE) return;
                int[] sd = stageSize();
                android.view.ViewGroup.LayoutParams lp = playerStage.getLayoutParams();
                // The aspect is reapplied only when the current params differ from stageSize().
                // Once they match, later layout passes stop here.
                if (lp != null && lp.width == sd[0] && lp.height == sd[1]) return;
                applyStageAspect();
            }
        });

        // The overlay starts hidden until the stage is tapped.
        hideOverlay();
        return card;
    }

    /**
     * Returns a new params object on every call, because one LayoutParams instance must not be
     * shared between added views.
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
        if (playerCard.getParent() == flowBox) return;
        if (playerCard.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) playerCard.getParent()).removeView(playerCard);
        }
        flowBox.addView(playerCard,
            Math.min(FLOW_PLAYER_AT, flowBox.getChildCount()), flowParams());
    }

}
