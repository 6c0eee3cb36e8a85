/*
 * Runs the app's single activity: it builds the whole UI in code, hosts three tab screens and a
 * setup screen in one content frame, and floats a frosted nav pill and a busy capsule over them in
 * a root frame. The API base address is read from SharedPreferences through normalizeBase and
 * falls back to DEFAULT_BASE; the setup screen collects an address when there is none. Theme state
 * lives in the static night flag, and views made by the component helpers are recorded in a weak
 * skin registry so setNight can repaint them in place. The nav glass re-samples the backdrop on
 * every pre-draw pass and redraws only when a pixel sample changes. Tab switches, setup, back
 * handling and both dialogs all route through selectTab.
 */
package com.garnevik.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * MainActivity —— hosts the 视频解析, 网盘查询 and 网盘解析 screens, a floating
 * frosted-glass nav bar and a first-run address setup screen.
 */
public class MainActivity extends Activity {

    static final String PREFS_NAME = "xylx_prefs";
    static final String KEY_BASE = "base_url";
    static final String DEFAULT_BASE = "http://api.example";
    static final String VERSION = "1.4";

    /**
     * Preference key for the 迅雷 credential; the two methods below are the only code here that
     * reads or writes it.
     */
    static final String KEY_XL_CRED = "xl_credential";

    /** Remember the Xunlei (迅雷) credential; null is stored as "". */
    void xlSaveCredential(String credential) {
        // Any failure while writing is swallowed, so callers get no signal; before onCreate sets
        // prefs the call does nothing, and apply() commits asynchronously.
        try {
            SharedPreferences p = prefs;
            if (p != null) {
                p.edit().putString(KEY_XL_CRED, credential == null ? "" : credential).apply();
            }
        } catch (Throwable ignored) {
        }
    }

    /** @return the stored Xunlei (迅雷) credential, or "" if none saved. */
    String xlCredential() {
        // Never returns null: a missing key, a null prefs field or any thrown error all give the
        // empty string, the same value a cleared credential is stored as, so callers cannot tell
        // "never saved" from "saved empty".
        try {
            SharedPreferences p = prefs;
            String s = p != null ? p.getString(KEY_XL_CRED, "") : "";
            return s != null ? s : "";
        } catch (Throwable t) {
            return "";
        }
    }
    /** Whether pasted links are parsed automatically. */
    static final String KEY_AUTOPARSE = "auto_parse";
    /** Saved night-mode preference. */
    static final String KEY_NIGHT = "night_mode";

    @SuppressWarnings("unused")
    static final boolean PAN_ENABLED = true;
    static final String TAB_BRAND = "灵析助手";
    /**
     * Static, so the static helpers skin, sem and applyBars, and other classes, all read one theme
     * flag; onCreate loads it from prefs and setNight is the only method here that changes it
     * afterwards.
     */
    static boolean night = false;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQ_WRITE = 1001;

    // ---- tabs ----
    static final int TAB_VIDEO = 0;
    static final int TAB_SEARCH = 1;
    static final int TAB_PAN = 2;
    /**
     * The nav builds one item per title, so TAB_TITLES, TAB_ICONS and the screens slots indexed by
     * TAB_VIDEO, TAB_SEARCH and TAB_PAN must keep the same length and order.
     */
    static final String[] TAB_TITLES = {"视频解析", "网盘查询", "网盘解析"};
    static final int[] TAB_ICONS = {R.drawable.ic_tab_video, R.drawable.ic_tab_search, R.drawable.ic_tab_pan};

    // ---- light palette ----
    static final int BAR_TOP = 0xFFB9D3FF;
    static final int BAR_BOT = 0xFFB9D3FF;
    static final int PAGE_TOP = 0xFFB9D3FF;
    static final int PAGE_MID = 0xFFE2EDFF;
    static final int PAGE_BOT = 0xFFE4EDFA;
    static final int GRAD_A = 0xFF1E3FBF;
    static final int GRAD_C = 0xFF2F7BF6;
    static final int C_ACCENT_BG = 0x1406B6D4;
    static final int C_ACCENT_LINE = 0x4D06B6D4;
    static final int C_ACCENT_TXT = 0xFF1D4ED8;
    static final int C_BORDER_STRONG = 0x262563EB;
    static final int C_BRAND_LINE = 0x4D2563EB;
    static final int C_BRAND_SOFT = 0x142563EB;
    /**
     * C_DIVIDER and C_HAIRLINE hold the same value, so dn maps either one to N_HAIRLINE.
     */
    static final int C_DIVIDER = 0x1414213A;
    static final int C_FIELD = 0xFFEDF3FC;
    static final int C_HAIRLINE = 0x1414213A;
    static final int C_MUTED = 0xFF8494AD;
    static final int C_ON_GRAD = 0xFFFFFFFF;
    static final int C_SUB = 0xFF55678A;
    static final int C_SURFACE = 0xFFFFFFFF;
    static final int C_TEXT = 0xFF14213A;
    static final int DOT_A = 0xFFAEB6FB;
    static final int DOT_B = 0xFF8B96F4;
    static final int RIPPLE_DARK = 0x1F14213A;
    static final int RIPPLE_LIGHT = 0x33FFFFFF;
    /**
     * The veil tints carry only RGB; Glass.buildVeil shifts an alpha byte in above them, so these
     * values must stay below 0x01000000.
     */
    static final int VEIL_TINT = 0x00F2F6FC;

    // ---- night palette ----
    static final int N_ACCENT_TXT = 0xFF8AB4FF;
    static final int N_BAD = 0xFFFF7A85;
    static final int N_BORDER = 0x33FFFFFF;
    static final int N_FIELD = 0xFF212A3A;
    static final int N_HAIRLINE = 0x1FFFFFFF;
    static final int N_MUTED = 0xFF7A8AA6;
    static final int N_OK = 0xFF4FE0B0;
    static final int N_PAGE_TOP = 0xFF10141C;
    static final int N_PAGE_MID = 0xFF0D1118;
    static final int N_PAGE_BOT = 0xFF0A0E14;
    static final int N_RIPPLE = 0x33FFFFFF;
    static final int N_SOFT = 0x1FFFFFFF;
    static final int N_SUB = 0xFF9AACC8;
    static final int N_SURFACE = 0xFF161C28;
    static final int N_TEXT = 0xFFE9EEF8;
    static final int N_VEIL_TINT = 0x00121822;
    static final int N_WARN = 0xFFF0B429;

    // ---- nav glass ----
    static final int NAV_BLUR_DP = 24;
    static final int NAV_BLUR_TOP = 30;
    static final int NAV_GRAIN_A = 0;
    static final int NAV_GRAIN_TILE_DP = 64;
    /**
     * Height of the nav pill in dp; the visible glass shell is NAV_VIS_H tall and centred in it,
     * leaving 2dp above and below, and the busy chip's bottom margin is derived from this value.
     */
    static final int NAV_H = 64;
    /**
     * Fraction of the screen width given to the nav pill, e.g. 756px on a 1080px-wide display.
     */
    static final float NAV_IS_W = 0.7F;
    static final int NAV_RIM_A = 0;
    static final float NAV_RIM_DP = 1.5F;
    static final float NAV_SATURATE = 1.4F;
    /**
     * Alpha bytes for the top and bottom of the veil gradient; the _FLAT pair is used when no
     * RenderEffect blur is available, so the unblurred glass gets a denser veil.
     */
    static final int NAV_VEIL_BOT = 199;
    static final int NAV_VEIL_BOT_FLAT = 224;
    static final int NAV_VEIL_TOP = 107;
    static final int NAV_VEIL_TOP_FLAT = 184;
    static final int NAV_VIS_H = 60;

    // ---- metrics (dp / sp) ----
    static final int CARD_PAD = 16;
    static final int FIELD_H = 52;
    static final int GUTTER = 16;
    static final int TOUCH = 44;
    static final int TOUCH_MIN = 32;
    static final int TOUCH_MINI = 40;
    static final float R_BTN = 22.0F;
    static final float R_CARD = 16.0F;
    /**
     * Far larger than any chip's half height, so the pill ends are drawn fully round.
     */
    static final float R_CHIP = 999.0F;
    static final float R_FIELD = 16.0F;
    static final float R_NAV = 30.0F;
    static final float R_SHEET = 32.0F;
    static final int S1 = 4;
    static final int S2 = 8;
    static final int S3 = 12;
    static final int S4 = 16;
    static final int S5 = 20;
    static final int S6 = 24;
    static final int S8 = 32;
    static final float T_BODY = 15.0F;
    static final float T_CAPTION = 11.5F;
    static final float T_DISPLAY = 22.0F;
    static final float T_SUB = 13.0F;
    static final float T_TITLE = 17.0F;

    /**
     * Set in onCreate; helpers that may run earlier check it for null.
     */
    SharedPreferences prefs;
    /**
     * Normalised API base without a trailing slash; an empty value means no address, which makes
     * selectTab fall back to the setup screen.
     */
    String baseUrl = "";

    private FrameLayout content;
    private View setupView;
    private EditText setupInput;
    private FrameLayout rootFrame;
    private LinearLayout busyChip;
    private TextView busyText;
    private TextView appTitle;
    private ImageView themeToggle;
    /**
     * Parallel arrays with one slot per tab, filled by buildNavItems; navItems and navBoxes hold
     * the same views.
     */
    private View[] navItems;
    private View[] navBoxes;
    private ImageView[] navIcons;
    private TextView[] navLabels;
    private View glass;
    private View navLine;
    private Glass navGlass;
    /**
     * A single slot: a second withWritePermission call before the result arrives replaces the
     * first action.
     */
    private Runnable pendingWriteAction;

    /**
     * Updated by selectTab before it checks the address, so it can name a tab while the setup
     * screen is showing.
     */
    int currentTab = TAB_VIDEO;

    /**
     * Filled in buildUi; every loop over it skips null slots.
     */
    private final Screen[] screens = new Screen[3];
    /**
     * Maps each registered view to {kind, p1, p2, p3, corner bits}; weak keys let views dropped
     * from the tree be collected without unregistering them.
     */
    private final WeakHashMap<View, int[]> skins = new WeakHashMap<>();

    // ============================== lifecycle ===============================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: prefs and night are loaded before applyBars and buildUi, because both
        // paint with the current theme.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String saved = normalizeBase(prefs.getString(KEY_BASE, null));
        baseUrl = (saved != null) ? saved : DEFAULT_BASE;
        night = prefs.getBoolean(KEY_NIGHT, false);
        applyBars(this);

        buildUi();

        // Posting queues the first-screen decision on the root view's message loop, so it runs
        // after onCreate returns and setContentView has installed the tree.
        rootFrame.post(new Runnable() {
            @Override
            public void run() {
                if (baseUrl == null || baseUrl.isEmpty()) {
                    showSetup();
                } else {
                    selectTab(TAB_VIDEO, true);
                }
            }
        });

        UpdateChecker.resumePendingInstall(this);
        UpdateChecker.checkOnLaunch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the "install unknown apps" settings page: a package that waited for that
        // permission is installed now.
        Installer.retry(this);
    }

    // ============================== bars ====================================

    /** Transparent status bar; nav bar and bar icon tones follow the theme. */
    static void applyBars(Activity a) {
        a.getWindow().setStatusBarColor(Color.TRANSPARENT);
        // From API 26 the navigation bar takes BAR_TOP by day and N_PAGE_BOT at night; below 26 it
        // keeps GRAD_A in both themes.
        if (Build.VERSION.SDK_INT >= 26) {
            a.getWindow().setNavigationBarColor(night ? N_PAGE_BOT : BAR_TOP);
        } else {
            a.getWindow().setNavigationBarColor(GRAD_A);
        }
        int flags;
        // LAYOUT_FULLSCREEN draws the window under the status bar, which is why buildUi pads
        // chrome by statusBarH; LIGHT_STATUS_BAR asks for dark status icons by day, and the light
        // navigation-bar flag exists only from API 26, hence its own guard.
        if (!night) flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        else flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!night) {
            if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        a.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    static int statusBarH(Context c) {
        // Looks the platform dimen up by name; when it is missing or zero the height falls back to
        // 24dp, e.g. 72px at density 3.
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int px = id > 0 ? c.getResources().getDimensionPixelSize(id) : 0;
        if (px <= 0) px = Math.round(24 * c.getResources().getDisplayMetrics().density);
        return px;
    }

    // ============================== builders ================================

    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    GradientDrawable gradLR(int c1, int c2, float r) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{c1, c2});
        g.setCornerRadius(dp(r)); return g;
    }

    GradientDrawable gradTB(int c1, int c2, float r) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{c1, c2});
        g.setCornerRadius(dp(r)); return g;
    }

    /** Flat fill; radius in dp. */
    GradientDrawable solid(int color, float r) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(r)); return g;
    }

    /** Filled circle gradient. */
    GradientDrawable circle(int c1, int c2) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        g.setShape(GradientDrawable.OVAL); return g;
    }

    /** Ripple over a content drawable. */
    Drawable ripple(Drawable content, int rippleColor) {
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, null);
    }

    /** Ripple with an explicit mask. */
    Drawable ripple(Drawable content, Drawable mask, int rippleColor) {
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), content, mask);
    }

    /** Vertical gradient by stops over the full view height (the page backdrop). */
    Drawable vGradient(final int[] colors, final float[] stops) {
        // The shader factory runs on every resize, so the gradient always spans the drawable's
        // current height; Math.max keeps the end point apart from the start at zero height, and
        // stops must match colors in length.
        ShapeDrawable d = new ShapeDrawable(new RectShape());
        d.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override public Shader resize(int w, int h) {
                return new LinearGradient(0, 0, 0, Math.max(1, h), colors, stops, Shader.TileMode.CLAMP);
            }
        });
        return d;
    }

    /** Page backdrop: a vertical day/night gradient with three soft radial glows. */
    Drawable pageBg() {
        Drawable v = vGradient(night
                ? new int[]{ N_PAGE_TOP, N_PAGE_MID, N_PAGE_BOT }
                : new int[]{ PAGE_TOP, PAGE_MID, PAGE_BOT },
             new float[]{ 0f, 0.46f, 1f });
        // Three radial glows over the base gradient: centres are fractions of the bounds and radii
        // are in dp, and they are the same in both themes, only the base gradient switching.
        GradientDrawable tl = new GradientDrawable();
        tl.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        tl.setGradientCenter(0.06f, 0.08f); tl.setGradientRadius(dp(430));
        tl.setColors(new int[]{ 0x337C4DFF, 0x007C4DFF });
        GradientDrawable tr = new GradientDrawable();
        tr.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        tr.setGradientCenter(0.9f, 0.02f); tr.setGradientRadius(dp(470));
        tr.setColors(new int[]{ 0x4006B6D4, 0x0006B6D4 });
        GradientDrawable bl = new GradientDrawable();
        bl.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        bl.setGradientCenter(0.04f, 0.98f); bl.setGradientRadius(dp(480));
        bl.setColors(new int[]{ 0x2E2563EB, 0x002563EB });
        // LayerDrawable draws in array order, so the vertical gradient is the bottom layer and the
        // glows stack on top of it.
        return new LayerDrawable(new Drawable[]{ v, tl, tr, bl });
    }

    // ============================== components ==============================

    /** Brand gradient button. */
    TextView gradientButton(String label) {
        // Not registered in the skin map, so its gradient fill and white label stay the same in
        // night mode.
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(T_BODY);
        t.setTextColor(C_ON_GRAD);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(TOUCH));
        t.setPadding(dp(20), dp(12), dp(20), dp(12));
        t.setBackground(ripple(gradLR(GRAD_A, GRAD_C, R_BTN), RIPPLE_LIGHT));
        t.setClickable(true); t.setFocusable(true);
        return t;
    }

    /** Tonal ghost button (brand text on a brand-soft pill). */
    TextView ghostButton(String label) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(T_BODY);
        t.setTextColor(C_ACCENT_TXT);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(TOUCH));
        t.setPadding(dp(20), dp(12), dp(20), dp(12));
        GradientDrawable body = solid(C_BRAND_SOFT, R_BTN);
        body.setStroke(dp(1), C_BRAND_LINE);
        t.setBackground(ripple(body, RIPPLE_DARK));
        t.setClickable(true); t.setFocusable(true);
        // Registered as a chip: at night paint runs the accent text, soft fill and brand line
        // through skin and swaps RIPPLE_DARK for RIPPLE_LIGHT.
        reg(t, SK_CHIP, C_ACCENT_TXT, C_BRAND_SOFT, C_BRAND_LINE, 0);
        return t;
    }

    /** Plain text button without a background. */
    TextView textButton(String label) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(T_SUB);
        t.setTextColor(C_SUB);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(TOUCH));
        t.setMinWidth(dp(64));
        t.setPadding(dp(16), dp(12), dp(16), dp(12));
        t.setClickable(true); t.setFocusable(true);
        // Registered as SK_SUB, so at night it takes N_SUB whatever colour was set here.
        reg(t, SK_SUB, C_SUB, 0, 0, 0);
        return t;
    }

    /** Pill button with a fill and an optional outline. */
    TextView chipButton(String label, int labelColor, int fill, int stroke) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(T_SUB);
        t.setTextColor(labelColor);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(TOUCH));
        t.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable body = solid(fill, R_CHIP);
        // A zero stroke means no outline; paint applies the same rule when it rebuilds the body.
        if (stroke != 0) body.setStroke(dp(1), stroke);
        t.setBackground(ripple(body, RIPPLE_DARK));
        t.setClickable(true); t.setFocusable(true);
        // Chips with a zero fill are left out of the registry, so their label keeps its day colour
        // after a theme flip.
        if (fill != 0) reg(t, SK_CHIP, labelColor, fill, stroke, 0);
        return t;
    }

    /** Compact chip: smaller text, height and padding. */
    TextView chipButtonMini(String label, int labelColor, int fill, int stroke) {
        // Builds a normal chip, then overrides text size, minimum height and padding; the registry
        // entry made by chipButton still applies, and paint resets only colours and background.
        TextView t = chipButton(label, labelColor, fill, stroke);
        t.setTextSize(T_CAPTION);
        t.setMinHeight(dp(TOUCH_MINI));
        t.setPadding(dp(12), dp(8), dp(12), dp(8));
        return t;
    }

    /** Compact chip with narrower side padding for longer captions. */
    TextView chipButtonTight(String label, int labelColor, int fill, int stroke) {
        TextView t = chipButtonMini(label, labelColor, fill, stroke);
        t.setPadding(dp(8), dp(8), dp(8), dp(8));
        return t;
    }

    /** Tonal tag pill. */
    TextView tagView(String label, int tone) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(T_CAPTION);
        t.setTextColor(tone);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), dp(4), dp(8), dp(4));
        GradientDrawable body = new GradientDrawable();
        body.setCornerRadius(dp(R_CHIP));
        // Keeps the tone's RGB and replaces its alpha with 0x26 for the fill and 0x66 for the
        // stroke, giving a faint and a stronger tint of the label colour; paint repeats this with
        // the night tone.
        body.setColor((tone & 0x00FFFFFF) | 0x26000000);
        body.setStroke(dp(1), (tone & 0x00FFFFFF) | 0x66000000);
        t.setBackground(body);
        reg(t, SK_TAG, tone, 0, 0, 0);
        return t;
    }

    /** Single-line rounded input field. */
    EditText field(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(C_SUB);
        e.setTextColor(C_TEXT);
        e.setTextSize(T_BODY);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        e.setBackground(solid(C_FIELD, R_FIELD));
        e.setMinHeight(dp(FIELD_H));
        e.setPadding(dp(16), dp(12), dp(16), dp(12));
        // The registry entry carries no colours: paint reads C_TEXT, C_SUB and the field fill
        // directly through skin.
        reg(e, SK_FIELD, 0, 0, 0, 0);
        return e;
    }

    /** Rounded surface card container. */
    LinearLayout card(float radius) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(solid(C_SURFACE, radius));
        int p = dp(CARD_PAD);
        c.setPadding(p, p, p, p);
        // The corner radius is stored in the registry so a night repaint rebuilds the background
        // with the same radius.
        reg(c, SK_CARD, 0, 0, 0, radius);
        return c;
    }

    TextView titleText(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(T_TITLE);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(C_TEXT);
        // Titles register as SK_TEXT, which becomes N_TEXT at night regardless of the colour
        // passed.
        reg(t, SK_TEXT, C_TEXT, 0, 0, 0);
        return t;
    }

    TextView bodyText(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(T_SUB);
        t.setTextColor(C_SUB);
        // Adds 4dp between lines on top of the normal line height.
        t.setLineSpacing(dp(4), 1f);
        reg(t, SK_SUB, C_SUB, 0, 0, 0);
        return t;
    }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    LinearLayout col() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * A heightDp of 0 or less means WRAP_CONTENT; e.g. wide(16, TOUCH) gives a full-width 44dp row
     * placed 16dp below the previous child.
     */
    LinearLayout.LayoutParams wide(int topMargin, int heightDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp > 0 ? dp(heightDp) : ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(topMargin);
        return p;
    }

    LinearLayout.LayoutParams wrap(int topMargin) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(topMargin);
        return p;
    }

    // =============================== night ==================================

    /** Map a LIGHT token to its DARK counterpart. */
    static int dn(int t) {
        // Only the listed light tokens have night counterparts; any other colour, including
        // arbitrary chip colours from callers, comes back unchanged. Case labels must be distinct
        // compile-time constants, so tokens listed here must stay static final with different
        // values.
        switch (t) {
            case C_TEXT:        return N_TEXT;
            case C_ACCENT_TXT:  return N_ACCENT_TXT;
            case C_SUB:         return N_SUB;
            case C_MUTED:       return N_MUTED;
            case PAGE_TOP:      return N_PAGE_TOP;
            case PAGE_MID:      return N_PAGE_MID;
            case PAGE_BOT:      return N_PAGE_BOT;
            case C_FIELD:       return N_FIELD;
            case C_SURFACE:     return N_SURFACE;
            case C_HAIRLINE:    return N_HAIRLINE;
            case C_BRAND_SOFT:  return N_SOFT;
            case C_BORDER_STRONG: return N_BORDER;
            case C_BRAND_LINE:  return N_RIPPLE;
            default:            return t;
        }
    }

    /** Day colour as is; at night mapped through {@link #dn} and {@link #sem}. */
    static int skin(int t) { return night ? sem(dn(t)) : t; }

    /** At night, swap the light ok / warn / bad tones for their night versions. */
    static int sem(int t) {
        // Called from skin after dn; by day it never changes a colour, and at night exact matches
        // on three light status tones become N_OK, N_WARN and N_BAD while everything else passes
        // through.
        if (!night) return t;
        if (t == 0xFF0E9F6E) return N_OK;
        if (t == 0xFFB45309) return N_WARN;
        if (t == 0xFFD92D3F) return N_BAD;
        return t;
    }

    // Skin kinds: how a registered view is repainted on a theme flip.
    private static final int SK_CARD = 1, SK_TEXT = 2, SK_SUB = 3, SK_FIELD = 4, SK_CHIP = 5, SK_TAG = 6, SK_ICON = 7;

    /** Track one view for repainting on the next night flip, and paint it for the current theme now. */
    private void reg(View v, int skKind, int p1, int p2, int p3, float corner) {
        // Null views are ignored, so builders can pass whatever they made.
        if (v == null) return;
        // The float corner is packed into the int array with floatToIntBits and recovered in
        // paint, so one array type holds every skin.
        int[] sk = new int[]{ skKind, p1, p2, p3, Float.floatToIntBits(corner) };
        skins.put(v, sk);
        // Painting immediately means a view built while night is on shows night colours at once,
        // overriding what its builder set.
        paint(v, sk);
    }

    /** Repaint one view for the current theme. */
    private void paint(View v, int[] sk) {
        // Each branch casts to the view type its builder used; registering a plain View as
        // SK_TEXT, for example, would throw here. Only SK_CARD reads the stored corner.
        float r = Float.intBitsToFloat(sk[4]);
        switch (sk[0]) {
            case SK_CARD:  v.setBackground(solid(night ? N_SURFACE : C_SURFACE, r)); break;
            case SK_TEXT:  ((TextView) v).setTextColor(night ? N_TEXT : sk[1]); break;
            case SK_SUB:   ((TextView) v).setTextColor(night ? N_SUB : sk[1]); break;
            case SK_FIELD: { EditText e = (EditText) v;
                e.setTextColor(skin(C_TEXT));
                e.setHintTextColor(skin(C_SUB));
                e.setBackground(solid(night ? N_FIELD : C_FIELD, R_FIELD)); break; }
            // Icons take N_ACCENT_TXT at night whatever colour they were registered with.
            case SK_ICON:  ((ImageView) v).setColorFilter(night ? N_ACCENT_TXT : sk[1]); break;
            case SK_CHIP: {
                TextView t = (TextView) v;
                t.setTextColor(skin(sk[1]));
                GradientDrawable body = solid(skin(sk[2]), R_CHIP);
                if (sk[3] != 0) body.setStroke(dp(1), skin(sk[3]));
                // The ripple flips to the light colour at night so the press highlight stays
                // visible on dark chips.
                t.setBackground(ripple(body, night ? RIPPLE_LIGHT : RIPPLE_DARK));
                break; }
            case SK_TAG: {
                TextView t = (TextView) v;
                int c = skin(sk[1]);
                t.setTextColor(c);
                GradientDrawable body = new GradientDrawable();
                body.setCornerRadius(dp(R_CHIP));
                body.setColor((c & 0x00FFFFFF) | 0x26000000);
                body.setStroke(dp(1), (c & 0x00FFFFFF) | 0x66000000);
                t.setBackground(body);
                break; }
        }
    }

    /** Switch the theme: page backdrop, every registered view, the nav and the system bars. */
    void setNight(boolean on) {
        // Setting the current value returns early, so repeated calls do no work; night is assigned
        // first because pageBg, paint, restyleNav and applyBars all read it.
        if (night == on) return;
        night = on;
        // pageBg bakes the theme colours in when built, so a fresh backdrop is made; the glass
        // picks it up on its next pre-draw capture.
        rootFrame.setBackground(pageBg());
        // Walking the weak map repaints only views still alive; dialogs and views built without
        // reg are not touched.
        for (Map.Entry<View, int[]> e : skins.entrySet()) {
            paint(e.getKey(), e.getValue());
        }
        restyleNav();
        updateNavUi();
        applyBars(this);
        reskinThemeToggle();
    }

    private void reskinThemeToggle() {
        if (themeToggle == null) return;
        // The icon shows the mode a tap switches to: the sun at night, the moon by day.
        themeToggle.setImageResource(night ? R.drawable.ic_sun : R.drawable.ic_moon);
        themeToggle.setContentDescription(night ? "切回浅色模式" : "切换夜间模式");
    }

    /** Recolour the nav outline and the glass veil for the current theme. */
    private void restyleNav() {
        // Builds a new outline with the theme's hairline stroke, then has the glass rebuild its
        // veil with the matching tint and invalidate.
        if (navLine != null) {
            GradientDrawable c = new GradientDrawable();
            c.setColor(Color.TRANSPARENT);
            c.setCornerRadius(dp(R_NAV));
            c.setStroke(dp(1), night ? N_HAIRLINE : C_HAIRLINE);
            navLine.setBackground(c);
        }
        if (navGlass != null) navGlass.restyle();
    }

    // ============================== navigation ==============================

    private void buildUi() {
        // Build order matters: content must exist before buildSetupView and buildNavBar, which add
        // to it and hook its tree observer, and the screens must exist before padForNav walks
        // them.
        rootFrame = new FrameLayout(this);
        rootFrame.setBackground(pageBg());

        LinearLayout chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        chrome.setClipChildren(false);
        chrome.setClipToPadding(false);
        // Because applyBars lays the window out fullscreen, chrome starts below the status bar
        // through padding while the root backdrop still extends under it.
        chrome.setPadding(0, statusBarH(this), 0, 0);

        chrome.addView(buildAppBar(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        content = new FrameLayout(this);
        content.setBackground(null);
        // Weight 1 with zero height makes content fill everything below the app bar.
        chrome.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        buildSetupView();

        // Each screen view is added hidden; selectTab later shows exactly one of them.
        screens[TAB_SEARCH] = new SearchScreen(this);
        screens[TAB_VIDEO] = new VideoScreen(this);
        screens[TAB_PAN] = new PanScreen(this);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) continue;
            View v = screens[i].view();
            v.setVisibility(View.GONE);
            content.addView(v, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The nav lives in rootFrame beside chrome, not inside content, so the glass capture of
        // content never draws the nav itself; its width is NAV_IS_W of the screen and it sits 8dp
        // above the bottom edge.
        View nav = buildNavBar();
        FrameLayout.LayoutParams navLp = new FrameLayout.LayoutParams(
                (int) (getResources().getDisplayMetrics().widthPixels * NAV_IS_W),
                dp(NAV_H), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        navLp.setMargins(0, 0, 0, dp(8));
        rootFrame.addView(chrome, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootFrame.addView(nav, navLp);   // the float sits over the content
        padForNav();                      // so the content must clear it

        rootFrame.addView(buildBusyChip()); // global busy feedback, floats above all
        setContentView(rootFrame);
    }

    /** Give every scrolling view in the screens bottom padding so its last rows clear the floating nav. */
    private void padForNav() {
        // 80dp covers the 64dp pill plus its 8dp margin with 8dp to spare; the padding is added to
        // what is already there, so this must run once per screen view.
        int pad = dp(80);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) padScrollers(screens[i].view(), pad);
        }
    }

    private static void padScrollers(View v, int extra) {
        // Every ScrollView or list at any depth gets the extra, nested ones included;
        // clipToPadding false lets rows scroll through the padded area under the nav instead of
        // being cut at its edge.
        if (v instanceof ScrollView || v instanceof AbsListView) {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom() + extra);
            if (v instanceof ViewGroup) ((ViewGroup) v).setClipToPadding(false);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) padScrollers(g.getChildAt(i), extra);
        }
    }

    private View buildAppBar() {
        FrameLayout holder = new FrameLayout(this);
        holder.setBackground(null);

        LinearLayout bar = row();
        bar.setPadding(dp(GUTTER), dp(4), dp(8), dp(4));

        // The title takes the remaining width with weight 1 and ellipsises, while the three icon
        // buttons are fixed 44dp squares.
        appTitle = new TextView(this);
        appTitle.setText(TAB_BRAND);
        appTitle.setTextColor(C_TEXT);
        appTitle.setTextSize(T_TITLE);
        appTitle.setTypeface(Typeface.DEFAULT_BOLD);
        appTitle.setSingleLine(true);
        appTitle.setEllipsize(TextUtils.TruncateAt.END);
        reg(appTitle, SK_TEXT, C_TEXT, 0, 0, 0);
        // Brand → refresh current.
        appTitle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { refreshCurrent(); }
        });
        // Long-press → settings.
        appTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { showSettingsDialog(); return true; }
        });
        bar.addView(appTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Night-mode toggle.
        themeToggle = new ImageView(this);
        themeToggle.setImageResource(night ? R.drawable.ic_sun : R.drawable.ic_moon);
        themeToggle.setColorFilter(C_ACCENT_TXT);
        themeToggle.setPadding(dp(12), dp(12), dp(12), dp(12));
        themeToggle.setBackground(ripple(solid(0x3DFFFFFF, R_CHIP), RIPPLE_DARK));
        themeToggle.setContentDescription(night ? "切回浅色模式" : "切换夜间模式");
        reg(themeToggle, SK_ICON, C_ACCENT_TXT, 0, 0, 0);
        themeToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The new value is applied through setNight and then stored, so the saved
                // preference matches what is on screen.
                boolean v2 = !night;
                setNight(v2);
                prefs.edit().putBoolean(KEY_NIGHT, v2).apply();
            }
        });
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(TOUCH), dp(TOUCH));
        tp.setMargins(dp(4), 0, 0, 0);
        bar.addView(themeToggle, tp);

        ImageView help = new ImageView(this);
        help.setImageResource(R.drawable.ic_help);
        help.setColorFilter(C_ACCENT_TXT);
        help.setPadding(dp(12), dp(12), dp(12), dp(12));
        help.setBackground(ripple(solid(0x3DFFFFFF, R_CHIP), RIPPLE_DARK));
        help.setContentDescription("解析说明");
        reg(help, SK_ICON, C_ACCENT_TXT, 0, 0, 0);
        help.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showHelpDialog(); }
        });
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(TOUCH), dp(TOUCH));
        hp.setMargins(dp(4), 0, 0, 0);
        bar.addView(help, hp);

        ImageView history = new ImageView(this);
        history.setImageResource(R.drawable.ic_history);
        history.setColorFilter(C_ACCENT_TXT);
        history.setPadding(dp(12), dp(12), dp(12), dp(12));
        history.setBackground(ripple(solid(0x3DFFFFFF, R_CHIP), RIPPLE_DARK));
        history.setContentDescription("解析记录");
        reg(history, SK_ICON, C_ACCENT_TXT, 0, 0, 0);
        history.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showRecords(); }
        });
        LinearLayout.LayoutParams hp2 = new LinearLayout.LayoutParams(dp(TOUCH), dp(TOUCH));
        hp2.setMargins(dp(4), 0, 0, 0);
        bar.addView(history, hp2);

        // TOUCH + 16 gives a 60dp bar, leaving the 44dp icons room above and below.
        holder.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(TOUCH + 16)));
        return holder;
    }

    // ---- global busy feedback -----------------------------------------------

    /** Toggle the global busy capsule with the default "解析中…". */
    void busy(boolean show) { busy(show, "解析中…"); }

    /** Show or hide the global busy capsule; when showing, a non-null label replaces its text. */
    void busy(boolean show, String label) {
        // Does nothing before buildBusyChip has run.
        if (busyChip == null) return;
        // A null label keeps the text from the previous show.
        if (show && label != null && busyText != null) busyText.setText(label);
        // Cancelling first stops a running fade; a cancelled animation does not run its end
        // action, so a show that interrupts a hide is not set GONE afterwards.
        busyChip.animate().cancel();
        if (show) {
            busyChip.setVisibility(View.VISIBLE);
            // Fades in from whatever alpha the cancelled animation left, and skips the animation
            // when already opaque.
            if (busyChip.getAlpha() < 1f) busyChip.animate().alpha(1f).setDuration(150).start();
        } else if (busyChip.getVisibility() == View.VISIBLE) {
            busyChip.animate().alpha(0f).setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override public void run() {
                            if (busyChip != null) busyChip.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }

    private View buildBusyChip() {
        busyChip = new LinearLayout(this);
        busyChip.setOrientation(LinearLayout.HORIZONTAL);
        busyChip.setGravity(Gravity.CENTER_VERTICAL);
        busyChip.setBackground(solid(0xB314213A, R_CHIP));
        busyChip.setPadding(dp(16), dp(8), dp(16), dp(8));
        busyText = new TextView(this);
        busyText.setText("解析中…");
        busyText.setTextSize(T_SUB);
        busyText.setTextColor(Color.WHITE);
        busyText.setSingleLine(true);
        busyText.setIncludeFontPadding(false);
        busyChip.addView(busyText);
        // Starts transparent and gone, so the first show always fades in.
        busyChip.setAlpha(0f);
        busyChip.setVisibility(View.GONE);
        // Pinned above the floating nav by margin.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // 64dp nav plus its 8dp bottom margin plus a 14dp gap, e.g. 258px at density 3, keeping
        // the capsule just above the pill.
        lp.bottomMargin = dp(NAV_H + 8 + 14);
        busyChip.setLayoutParams(lp);
        return busyChip;
    }

    /**
     * The floating nav: a rounded shell clipping the glass, a grain tile, the
     * sheen layer and an outline, with the tab items laid over it.
     */
    private View buildNavBar() {
        // Inside the 60dp shell the layers run, bottom to top, glass, grain, sheen and outline;
        // the tab row is added to pill after the shell, so it draws above all of them and receives
        // the touches.
        LinearLayout bar = row();
        bar.setBackground(null);

        FrameLayout pill = new FrameLayout(this);
        pill.setBackground(null);

        // Rounded shell that clips everything drawn for the glass.
        FrameLayout shell = new FrameLayout(this);
        GradientDrawable fillAll = new GradientDrawable();
        fillAll.setColor(Color.TRANSPARENT); fillAll.setCornerRadius(dp(R_NAV));
        shell.setBackground(fillAll);
        // Clipping to the outline of the rounded background trims the glass and every overlay to
        // the pill shape.
        shell.setClipToOutline(true);
        shell.setClickable(false);
        pill.addView(shell, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(NAV_VIS_H), Gravity.CENTER_VERTICAL));

        // The glass extends `lip` above the shell; the veil starts below it.
        final int lip = dp(R_NAV);
        FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The negative top margin makes the glass lip pixels taller than the shell, starting above
        // it; the shell clips that band, and buildVeil begins its veil at lip so the tint covers
        // exactly the visible part.
        glp.setMargins(0, -lip, 0, 0);
        final Glass lens = new Glass(lip);
        shell.addView(lens, glp);

        View grain = new View(this);
        grain.setBackground(grainTile());
        grain.setClickable(false);
        shell.addView(grain, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Sheen sheen = new Sheen();
        sheen.setClickable(false);
        shell.addView(sheen, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Outline: a transparent fill with a hairline stroke.
        View line = new View(this);
        GradientDrawable outline = new GradientDrawable();
        outline.setColor(Color.TRANSPARENT); outline.setCornerRadius(dp(R_NAV));
        outline.setStroke(dp(1), night ? N_HAIRLINE : C_HAIRLINE);
        line.setBackground(outline);
        line.setClickable(false);
        shell.addView(line, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pill.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.glass = shell;
        navLine = line;
        navGlass = lens;
        // Re-sample the backdrop before each frame; the glass only redraws when the sample changed.
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Returning true never cancels the frame; once attached, the observer is the window's
            // shared one, so this runs before every draw of the activity.
            @Override public boolean onPreDraw() { lens.sync(); return true; }
        });
        buildNavItems(bar);
        return pill;
    }

    /**
     * Frosted-glass nav body. Draws the page background and the content behind
     * the bar into a small bitmap, scales it back up, and on API 31+ blurs and
     * saturates itself through a RenderEffect. A tinted veil covers the part
     * below `lip`.
     */
    private final class Glass extends View {

        private static final int SHOT_DIV = 8;   // backdrop capture at 1/8 size
        private static final int MAG_STEPS = 6;  // max 3× upscale steps
        private static final int STAMP_N = 4096; // sampled pixels for change detection

        /**
         * Bitmap filtering smooths each upscale step and the final stretch.
         */
        private final Paint shotPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect shotSrc = new Rect();
        private final RectF shotDst = new RectF();
        /**
         * Reused intermediate bitmaps for fit, one per upscale step, reallocated only when that
         * step's size changes.
         */
        private final Bitmap chain[] = new Bitmap[MAG_STEPS];
        private final RectF fitDst = new RectF();

        private final Paint veil = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean veiled;

        private Bitmap shot;
        private Canvas shotCanvas;

        // Strided sample of the last shot, compared to detect changes.
        private final int[] stamp = new int[STAMP_N];
        /**
         * Full pixel buffer of the shot, grown on demand and reused across frames.
         */
        private int[] px;
        private boolean stamped;

        private final int lip;
        /**
         * RenderEffect exists only from API 31; without it the glass shows the upscaled shot
         * unblurred under the denser _FLAT veil.
         */
        private final boolean blur = Build.VERSION.SDK_INT >= 31;
        private final int meAt[] = new int[2];
        private final int srcAt[] = new int[2];
        private final int rootAt[] = new int[2];

        Glass(int lip) {
            super(MainActivity.this);
            this.lip = lip;
            // Chain effects apply their inner argument first: gauss blurs, the second blur runs on
            // that, and the colour matrix then raises saturation by NAV_SATURATE on the blurred
            // result.
            if (blur) {
                final float r = dp(NAV_BLUR_DP);
                // Two chained Gaussian blurs, then saturation.
                RenderEffect gauss = RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP);
                RenderEffect frost = RenderEffect.createChainEffect(
                        RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP), gauss);
                ColorMatrix sat = new ColorMatrix();
                sat.setSaturation(NAV_SATURATE);
                setRenderEffect(RenderEffect.createColorFilterEffect(
                        new ColorMatrixColorFilter(sat), frost));
            }

        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // The veil gradient depends on the height, so it is rebuilt whenever the size changes.
            buildVeil(h);
        }

        /**
         * Called on theme flips to pick up the night or day tint.
         */
        void restyle() { buildVeil(getHeight()); invalidate(); }

        private void buildVeil(int h) {
            // Example by day with blur: alpha 107 (0x6B) at lip fading to 199 (0xC7) at the
            // bottom, each combined with VEIL_TINT's RGB.
            int a0 = blur ? NAV_VEIL_TOP : NAV_VEIL_TOP_FLAT;
            int a1 = blur ? NAV_VEIL_BOT : NAV_VEIL_BOT_FLAT;
            int rgb = night ? N_VEIL_TINT : VEIL_TINT;
            veil.setShader(new LinearGradient(0, lip, 0, h,
                    (a0 << 24) | rgb, (a1 << 24) | rgb, Shader.TileMode.CLAMP));
            veiled = true;
        }

        /** True when the sampled shot differs from the last stamp. */
        private boolean stampChanged() {
            // Compares STAMP_N pixels spread across the shot with stride n; for a 200×100 shot len
            // is 20000, n is 4 and samples run 0, 4 … 16380, while for a 95×34 shot len is 3230, n
            // is 1 and indexes past 3229 wrap with s % len.
            int w = shot.getWidth(), h = shot.getHeight(), len = w * h;
            if (px == null || px.length < len) px = new int[len];
            shot.getPixels(px, 0, w, 0, 0, w, h);
            int n = Math.max(1, len / STAMP_N);
            // The first call after a bitmap is allocated always reports a change, so a fresh shot
            // is drawn at least once.
            boolean changed = !stamped;
            for (int i = 0, s = 0; i < STAMP_N; i++, s += n) {
                int at = s < len ? s : s % len;
                // The stamp is updated in place, so the next call compares against this frame.
                if (px[at] != stamp[i]) { stamp[i] = px[at]; changed = true; }
            }
            stamped = true;
            return changed;
        }

        /**
         * Runs from the pre-draw listener: it captures every frame but invalidates only on a
         * change, so a still backdrop costs a capture and a comparison but no redraw.
         */
        void sync() { capture(); if (shot != null && stampChanged()) invalidate(); }

        /** Draw the root background and the content behind this view into the scaled-down shot. */
        private void capture() {
            int w = getWidth(), h = getHeight();
            // Skips until the glass is laid out.
            if (content == null || w <= 0 || h <= 0) return;
            // Ceiling division by SHOT_DIV: a 756×270 glass gives a 95×34 shot.
            int sw = Math.max(1, (w + SHOT_DIV - 1) / SHOT_DIV);
            int sh = Math.max(1, (h + SHOT_DIV - 1) / SHOT_DIV);
            if (shot == null || shot.getWidth() != sw || shot.getHeight() != sh) {
                shot = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
                shot.setDensity(getResources().getDisplayMetrics().densityDpi);
                shotCanvas = new Canvas(shot);
                shotSrc.set(0, 0, sw, sh);
                // A new bitmap has no previous sample, so the stamp is marked stale.
                stamped = false;
            }
            getLocationInWindow(meAt);
            content.getLocationInWindow(srcAt);
            // Offset from this view to content in window pixels; drawing content translated by it
            // lines content up with what sits behind the glass.
            int ox = srcAt[0] - meAt[0];
            int oy = srcAt[1] - meAt[1];

            // The shot is reused, so it is cleared to keep transparent areas from showing the
            // previous frame.
            shotCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            shotCanvas.save();
            // Later drawing uses full-size coordinates and this scale shrinks it into the shot.
            shotCanvas.scale(1f / SHOT_DIV, 1f / SHOT_DIV);

            // The root background first, positioned relative to this view.
            Drawable rootBg = rootFrame != null ? rootFrame.getBackground() : null;
            if (rootBg != null && rootFrame.getWidth() > 0 && rootFrame.getHeight() > 0) {
                rootFrame.getLocationInWindow(rootAt);
                shotCanvas.save();
                // The root backdrop is drawn first, shifted so its point behind the glass lands at
                // the shot's origin.
                shotCanvas.translate(rootAt[0] - meAt[0], rootAt[1] - meAt[1]);
                rootBg.setBounds(0, 0, rootFrame.getWidth(), rootFrame.getHeight());
                rootBg.draw(shotCanvas);
                shotCanvas.restore();
            }

            // Then the content, clipped to this view's rect.
            shotCanvas.translate(ox, oy);
            // The clip is in content coordinates and covers exactly the glass rectangle, so only
            // what lies behind the glass is drawn.
            shotCanvas.clipRect(-ox, -oy, w - ox, h - oy);

            // content holds the screens and the setup view but not the nav or the busy chip, which
            // sit in rootFrame.
            content.draw(shotCanvas);
            shotCanvas.restore();
        }

        /** Upscale the shot in steps of at most 3× until it covers the view. */
        private Bitmap fit() {
            // Stops once a further 3× step would reach both dimensions, leaving the final stretch
            // to onDraw; for a 95×34 shot and a 756×270 view one step gives 285×102, then 855 and
            // 306 already reach the size so the loop ends, and steps are capped at the view size
            // and at MAG_STEPS.
            int w = getWidth(), h = getHeight();
            Bitmap src = shot;
            for (int i = 0; i < chain.length
                    && (src.getWidth() * 3 < w || src.getHeight() * 3 < h); i++) {
                int tw = Math.min(w, src.getWidth() * 3);
                int th = Math.min(h, src.getHeight() * 3);
                Bitmap t = chain[i];
                if (t == null || t.getWidth() != tw || t.getHeight() != th) {
                    t = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                    chain[i] = t;
                }
                t.setDensity(getResources().getDisplayMetrics().densityDpi);
                fitDst.set(0, 0, tw, th);
                Canvas c = new Canvas(t);
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                c.drawBitmap(src, null, fitDst, shotPaint);
                src = t;
            }
            return src;
        }

        /**
         * Draws the upscaled shot stretched over the whole view and then the veil over the part
         * below lip; when present, the RenderEffect acts on this whole output.
         */
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            canvas.save();
            canvas.clipRect(0, 0, w, h);
            if (shot != null) {
                Bitmap bm = fit();
                // shotSrc is shared with capture, which resets it when it reallocates the shot.
                shotSrc.set(0, 0, bm.getWidth(), bm.getHeight());
                shotDst.set(0, 0, w, h);
                canvas.drawBitmap(bm, shotSrc, shotDst, shotPaint);
            }
            if (veiled) canvas.drawRect(0, lip, w, h, veil);
            canvas.restore();
        }
    }

    /** Rim sheen layer over the glass; it currently paints nothing. */
    private final class Sheen extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final RectF full = new RectF();
        private final Path clip = new Path();

        Sheen() { super(MainActivity.this); }

        private void rim(Canvas c, float radius, float width, int edge, int mid, PorterDuff.Mode mode, int alpha) {
            p.setAlpha(alpha);
            p.setXfermode(mode == null ? null : new PorterDuffXfermode(mode));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(width);
            p.setShader(new LinearGradient(box.left, box.top, box.right, box.bottom,
                    new int[]{edge, mid, mid, edge}, new float[]{0f, 0.33f, 0.66f, 1f}, Shader.TileMode.CLAMP));
            c.drawRoundRect(box, radius, radius, p);
        }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
        }
    }

    /** Repeating grain tile over the glass, generated from a fixed seed. */
    private Drawable grainTile() {
        // The tile is at least 8px square; giving the bitmap and drawable the display density
        // makes one tile pixel one screen pixel, and filtering is off so the pattern is not
        // smoothed.
        final int n = dp(NAV_GRAIN_TILE_DP);
        final int q = Math.max(8, n);
        final int[] tile = new int[q * q];
        // A fixed seed gives the same tile on every launch.
        final Random rng = new Random(20260138L);
        for (int i = 0; i < tile.length; i++) {
            int v = rng.nextInt(1);
            if ((i & 15) == 0) v = 0;

            tile[i] = (v << 24) | 0x00FFFFFF;
        }
        final Bitmap b = Bitmap.createBitmap(tile, q, q, Bitmap.Config.ARGB_8888);
        final int dpi = getResources().getDisplayMetrics().densityDpi;
        b.setDensity(dpi);
        final BitmapDrawable t = new BitmapDrawable(getResources(), b);
        t.setTargetDensity(dpi);
        t.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        t.setFilterBitmap(false);
        return t;
    }

    private void buildNavItems(LinearLayout bar) {
        // Items share the row equally with weight 1 and 4dp side margins; the index is copied into
        // a final local so each listener selects its own tab.
        bar.setPadding(dp(8), dp(4), dp(8), dp(4));
        navItems = new View[TAB_TITLES.length];
        navBoxes = new View[TAB_TITLES.length];
        navIcons = new ImageView[TAB_TITLES.length];
        navLabels = new TextView[TAB_TITLES.length];
        for (int i = 0; i < TAB_TITLES.length; i++) {
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(this);
            icon.setImageResource(TAB_ICONS[i]);
            icon.setLayoutParams(new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView label = new TextView(this);
            label.setText(TAB_TITLES[i]);
            label.setTextSize(T_CAPTION);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            label.setIncludeFontPadding(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(2);
            item.addView(icon);
            item.addView(label, lp);
            navBoxes[i] = item; navIcons[i] = icon; navLabels[i] = label;
            navItems[i] = item;
            final int idx = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { selectTab(idx, false); }
            });
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            ip.setMargins(dp(4), 0, dp(4), 0);
            bar.addView(item, ip);
        }
    }

    /** Nav item background: a transparent pill that only shows the press ripple, masked to a pill. */
    private Drawable navDotBg(boolean lit) {
        // The white mask only shapes the ripple as a pill and is not itself drawn.
        return ripple(solid(Color.TRANSPARENT, R_CHIP), solid(Color.WHITE, R_CHIP),
                RIPPLE_DARK);
    }

    /**
     * Runs on every tab change and theme flip; colours come straight from constants because the
     * nav icons and labels are not in the skin registry.
     */
    private void updateNavUi() {
        if (navItems == null || navBoxes == null) return;
        for (int i = 0; i < navItems.length; i++) {
            boolean lit = i == currentTab;
            navBoxes[i].setBackground(navDotBg(lit));
            // The selected tab gets accent ink and a bold label; the others take the sub tone.
            navIcons[i].setColorFilter(lit ? (night ? N_ACCENT_TXT : C_ACCENT_TXT) : (night ? N_SUB : C_SUB));
            navLabels[i].setTextColor(lit ? (night ? N_ACCENT_TXT : C_ACCENT_TXT) : (night ? N_SUB : C_SUB));
            navLabels[i].setTypeface(lit ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    // ============================== setup view ==============================

    private void buildSetupView() {
        // Builds a hidden scroll view inside content beside the screens; showSetup and selectTab
        // toggle its visibility.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        int sp = dp(GUTTER + 8);
        col.setPadding(sp, dp(72), sp, dp(32));

        FrameLayout logo = new FrameLayout(this);
        logo.setBackground(circle(GRAD_A, GRAD_C));
        ImageView lv = new ImageView(this);
        lv.setImageResource(R.drawable.ic_tab_search);
        lv.setColorFilter(C_ON_GRAD);
        logo.addView(lv, new FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER));
        col.addView(logo, new LinearLayout.LayoutParams(dp(84), dp(84)));

        TextView welcome = titleText("开始使用");
        welcome.setTextSize(T_DISPLAY); welcome.setGravity(Gravity.CENTER);
        col.addView(welcome, wrap(24));
        TextView hint = bodyText("填入你自己的 panhub 地址即可开始使用。"
                + "\n地址只保存在这台手机里，不会写进安装包。"
                + "\n填一次就记住，下次打开直接进。");
        hint.setGravity(Gravity.CENTER);
        col.addView(hint, wide(16, 0));

        setupInput = field("http://你的地址:端口");
        col.addView(setupInput, wide(24, 0));

        TextView connect = gradientButton("连接");
        connect.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submitSetup(); }
        });
        col.addView(connect, wide(16, TOUCH));

        ScrollView wrap = new ScrollView(this);
        wrap.setBackground(null);
        // fillViewport stretches the column to the full height so the centred layout does not
        // collapse on tall screens.
        wrap.setFillViewport(true);
        wrap.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrap.setVisibility(View.GONE);

        content.addView(wrap, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setupView = wrap;
    }

    private void showSetup() {
        busy(false); // hide any busy indicator
        for (int i = 0; i < screens.length; i++) {
            // onHide is called on every screen here, visible or not.
            if (screens[i] != null) { screens[i].onHide(); screens[i].view().setVisibility(View.GONE); }
        }
        // Prefills only an empty field and only with a custom address, so the built-in address
        // never appears and text already typed is kept.
        if (setupInput != null && setupInput.getText().length() == 0
                && baseUrl != null && !baseUrl.isEmpty() && !isBuiltinBase()) {
            setupInput.setText(baseUrl);
        }
        if (setupView != null) setupView.setVisibility(View.VISIBLE);
    }

    private void submitSetup() {
        String norm = normalizeBase(setupInput.getText().toString());
        if (norm == null) { toast("地址无效，请检查后重试"); return; }
        baseUrl = norm;
        prefs.edit().putString(KEY_BASE, norm).apply();
        selectTab(TAB_VIDEO, true);
    }

    // =============================== public api =============================

    /** @param animate unused; tabs are swapped by visibility only. */
    void selectTab(int tab, boolean animate) {
        // currentTab and the nav highlight change before the address check, so a tab chosen
        // without an address stays lit under the setup screen and is the one refreshCurrent
        // targets.
        currentTab = tab;
        updateNavUi();
        if (baseUrl == null || baseUrl.isEmpty()) { showSetup(); return; }
        if (setupView != null) setupView.setVisibility(View.GONE);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) continue;
            View v = screens[i].view();
            if (i == tab) {
                v.setVisibility(View.VISIBLE);
                // onShow runs on every selection, even when the tab was already visible.
                screens[i].onShow();
            } else {
                // onHide runs only for a screen actually leaving view, not for screens that were
                // already hidden.
                if (v.getVisibility() == View.VISIBLE) screens[i].onHide();
                v.setVisibility(View.GONE);
            }
        }
    }

    void refreshCurrent() {
        // Guards against a tab index outside the screens array or an empty slot.
        if (currentTab >= 0 && currentTab < screens.length && screens[currentTab] != null) {
            screens[currentTab].refresh();
        }
    }

    void goSearch() { selectTab(TAB_SEARCH, true); }

    /** Jump back to 视频解析. */
    void goVideo() { selectTab(TAB_VIDEO, true); }

    // ================================ helpers ===============================

    void toast(String s) { if (s != null) Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    void toastLong(String s) { if (s != null) Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Run the action once WRITE_EXTERNAL_STORAGE is granted; on API 29+ it
     * runs directly, otherwise the permission is requested first if needed.
     */
    void withWritePermission(Runnable then) {
        if (then == null) return;
        // From API 29 the action runs without asking for the permission.
        if (Build.VERSION.SDK_INT >= 29) { then.run(); return; }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) { then.run(); return; }
        // The action waits here until the permission result arrives.
        pendingWriteAction = then;
        requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_WRITE);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code == REQ_WRITE) {
            // The slot is cleared before running, so the action runs at most once and a denial
            // drops it.
            Runnable pending = pendingWriteAction;
            pendingWriteAction = null;
            // Only the first result is checked, matching the single permission requested.
            if (results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                if (pending != null) pending.run();
            } else {
                toastLong("没有存储权限，存不进相册");
            }
            return;
        }
        // Results for other request codes go to the default handling.
        super.onRequestPermissionsResult(code, perms, results);
    }

    void copy(String label, String text) {
        // Empty text is ignored without a toast; a null label defaults to 链接.
        if (text == null || text.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText(label == null ? "链接" : label, text));
        toast("已复制");
    }

    /** Current clipboard text, trimmed, or null if empty/unreadable. */
    String clipboardText() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) return null;
        ClipData cd = cm.getPrimaryClip();
        if (cd == null || cd.getItemCount() == 0) return null;
        // coerceToText turns non-text items such as URIs into text; the result is trimmed, so a
        // whitespace-only clip returns an empty string rather than null.
        CharSequence t = cd.getItemAt(0).coerceToText(this);
        return t == null ? null : t.toString().trim();
    }

    /** Hand text to the system share sheet. */
    void shareText(String text) {
        if (text == null || text.isEmpty()) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // Any failure to start the chooser ends in a toast instead of a crash.
        try { startActivity(Intent.createChooser(send, "分享到")); }
        catch (Throwable t) { toast("没有可分享的应用"); }
    }

    void openExternal(Uri uri) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets the viewer open in its own task.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Throwable t) {
            toast("打不开这个链接");
        }
    }

    String baseHost() {
        // Uri.getHost gives null when baseUrl has no host part; the raw string comes back only
        // when parsing throws.
        try { return Uri.parse(baseUrl).getHost(); } catch (Throwable t) { return baseUrl; }
    }

    private long lastBackAt = 0L;

    @Override
    public void onBackPressed() {
        // Setup view: go to the video tab when a built-in address exists, otherwise leave.
        if (setupView != null && setupView.getVisibility() == View.VISIBLE) {
            // With a built-in address, back leaves the setup screen for the video tab; otherwise
            // it takes the default back action.
            if (hasBuiltinBase()) {
                selectTab(TAB_VIDEO, true);
            } else {
                super.onBackPressed();
            }
            return;
        }
        // From any other tab back returns to video first.
        if (currentTab != TAB_VIDEO) {
            selectTab(TAB_VIDEO, false);
            return;
        }
        // The video screen gets first claim on back; true means it consumed the press.
        if (screens[TAB_VIDEO] != null && screens[TAB_VIDEO].onBack()) return;
        long t = System.currentTimeMillis();
        // A second press within 2000ms exits: presses at 10000 and 11500 exit, while a second
        // press at 12500 shows the toast again and restarts the window.
        if (t - lastBackAt < 2000L) {
            super.onBackPressed();
        } else {
            lastBackAt = t;
            toast("再按一次退出");
        }
    }

    /** Show 解析记录 from the top-bar history icon; delegates to VideoScreen. */
    private void showRecords() {
        // Records are owned by the video screen, so the call goes through it; if that slot is
        // missing or of another type, a toast is shown.
        Screen s = (screens == null) ? null : screens[TAB_VIDEO];
        if (s instanceof VideoScreen) ((VideoScreen) s).showRecordsDialog();
        else toast("视频页还没准备好，稍后再试");
    }

    /**
     * Defaults to off when the key is unset or before prefs exists.
     */
    boolean autoParse() { return prefs != null && prefs.getBoolean(KEY_AUTOPARSE, false); }

    /**
     * Reads the saved preference, not the static night flag, so it reflects the last stored
     * choice.
     */
    boolean nightOn() { return prefs != null && prefs.getBoolean(KEY_NIGHT, false); }

    private void showHelpDialog() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // skin maps C_SURFACE to N_SURFACE at night; the dialog is coloured once when opened and
        // is not in the registry.
        box.setBackground(solid(skin(C_SURFACE), R_SHEET));
        int pad = dp(24);
        box.setPadding(pad, pad, pad, dp(12));

        TextView title = new TextView(this);
        title.setText("解析说明");
        title.setTextSize(T_TITLE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(skin(C_TEXT));
        box.addView(title);

        // --- 视频解析 ---
        box.addView(helpSection("视频解析"), wide(12, 0));
        TextView v = new TextView(this);
        v.setText("支持抖音 / B站 / 小红书 / 微博 / 优酷 / YouTube 等，整段分享文案也能直接粘。"
                + "\n多条链接一起粘贴即可批量解析，逐条出结果，随时可取消。"
                + "\n解析到直链就直接在输入框下面开始放，不用再点一次「播放」。");
        v.setTextSize(T_SUB);
        v.setTextColor(skin(C_SUB));
        v.setLineSpacing(dp(4), 1f);
        box.addView(v, wide(0, 0));

        // --- 网盘解析 ---
        box.addView(helpSection("网盘解析"), wide(16, 0));
        TextView w = new TextView(this);
        w.setText("支持 夸克、UC、蓝奏云、123 云盘、光鸭云盘、迅雷云盘、百度网盘。"
                + "\n登录后大文件能分段下载；没登录时部分网盘有游客额度，几个 GB 的大文件可能中途失败。");
        w.setTextSize(T_SUB);
        w.setTextColor(skin(C_SUB));
        w.setLineSpacing(dp(4), 1f);
        box.addView(w, wide(0, 0));

        LinearLayout acts = row(); acts.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        TextView ok = gradientButton("知道了");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v2) { d.dismiss(); }
        });
        acts.addView(ok, new LinearLayout.LayoutParams(dp(140), dp(TOUCH)));
        box.addView(acts, wide(20, 0));

        d.setContentView(box);
        Window dw = d.getWindow();
        if (dw != null) {
            dw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = dw.getAttributes();
            // The dialog takes 88% of the screen width, e.g. 950px on a 1080px display.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.88f);
            dw.setAttributes(lp);
        }
        d.show();
    }

    private TextView helpSection(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(T_BODY);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(skin(C_TEXT));
        return t;
    }

    /** Settings as a centred dialog: address, auto-parse, night mode, update check. */
    private void showSettingsDialog() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(solid(night ? N_SURFACE : C_SURFACE, R_SHEET));
        int pad = dp(24);
        box.setPadding(pad, pad, pad, dp(12));

        TextView title = new TextView(this);
        title.setText("接口设置");
        title.setTextSize(T_TITLE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(night ? N_TEXT : C_TEXT);
        box.addView(title);

        // builtin and now are fixed when the dialog opens and decide the status text, the hint and
        // the prefill.
        final boolean builtin = isBuiltinBase();
        final boolean now = baseUrl != null && !baseUrl.isEmpty();
        TextView src = new TextView(this);
        String state = builtin ? "内置地址（安装包自带，不在界面上显示）" : (now ? "自定义地址" : "还没设置");
        src.setText("当前使用：" + state + "\n"
                + (hasBuiltinBase() ? "留空 = 继续用内置地址；填了就用你填的。" : "换地址 / 换端口 / 以后上了域名，都在这里改。")
                + "\nApp 版本 " + VERSION);
        src.setTextSize(T_SUB);
        src.setTextColor(night ? N_SUB : C_SUB);
        src.setLineSpacing(dp(4), 1f);
        box.addView(src, wide(8, 0));

        final EditText input = field(builtin ? "留空 = 使用内置地址" : "http://你的地址:端口");
        // The field is prefilled only with a custom address; a built-in one stays hidden, and a
        // blank field keeps it on save.
        if (!builtin && now) input.setText(baseUrl);
        input.setSelectAllOnFocus(true);
        box.addView(input, wide(16, 0));

        final Switch auto = new Switch(this);
        auto.setText("粘贴后自动解析");
        auto.setTextSize(T_SUB);
        auto.setTextColor(night ? N_SUB : C_SUB);
        // Reflects the stored value; the change is kept only if 保存 is tapped.
        auto.setChecked(autoParse());
        box.addView(auto, wide(16, 0));

        final Switch dark = new Switch(this);
        dark.setText("夜间模式");
        dark.setTextSize(T_SUB);
        dark.setTextColor(night ? N_SUB : C_SUB);
        dark.setChecked(night);
        dark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean v) {
                // Night mode applies and is saved at once, so it stays even if the dialog is then
                // cancelled, unlike the auto-parse switch.
                setNight(v);
                prefs.edit().putBoolean(KEY_NIGHT, v).apply();
                // The dialog is not in the skin registry; repaint its colours here.
                box.setBackground(solid(night ? N_SURFACE : C_SURFACE, R_SHEET));
                title.setTextColor(night ? N_TEXT : C_TEXT);
                src.setTextColor(night ? N_SUB : C_SUB);
                auto.setTextColor(night ? N_SUB : C_SUB);
                dark.setTextColor(night ? N_SUB : C_SUB);
            }
        });
        box.addView(dark, wide(16, 0));


        LinearLayout acts = row(); acts.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        TextView cancel = textButton("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        acts.addView(cancel);
        TextView check = textButton("检查更新");
        check.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog closes before the update check starts.
                d.dismiss();
                UpdateChecker.checkManual(MainActivity.this);
            }
        });
        acts.addView(check);
        TextView save = gradientButton("保存");
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String typed = input.getText().toString().trim();
                String norm;
                // The field is trimmed first, so whitespace alone counts as blank.
                if (typed.isEmpty()) {
                    // Empty means "use the built-in address" — only valid when one exists.
                    if (!hasBuiltinBase()) { toastLong("请填写地址"); return; }
                    norm = DEFAULT_BASE;
                } else {
                    norm = normalizeBase(typed);
                    if (norm == null) { toastLong("地址无效，请检查后重试"); return; }
                }
                baseUrl = norm;
                // Both values are written through separate apply() calls, each committing
                // asynchronously.
                prefs.edit().putString(KEY_BASE, norm).apply();
                prefs.edit().putBoolean(KEY_AUTOPARSE, auto.isChecked()).apply();
                // Saving always returns to the video tab, which re-runs its onShow with the new
                // address.
                d.dismiss(); selectTab(TAB_VIDEO, true);
            }
        });
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(dp(104), dp(TOUCH));
        sp2.leftMargin = dp(8);
        acts.addView(save, sp2);
        box.addView(acts, wide(20, 0));

        d.setContentView(box);
        Window dw = d.getWindow();
        if (dw != null) {
            dw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = dw.getAttributes();
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.88f);
            dw.setAttributes(lp);
        }
        d.show();
    }

    /** True when the app ships a built-in address; settings then accept a blank field for it. */
    boolean hasBuiltinBase() {
        // True whenever DEFAULT_BASE is non-empty; the blank-field rule in settings, the
        // setup-screen back handling and the setup prefill all key off this.
        return !DEFAULT_BASE.isEmpty();
    }

    /** True when the current address is the built-in one. */
    boolean isBuiltinBase() {
        // Compares case-insensitively, so a saved address differing only in letter case still
        // counts as the built-in one.
        return hasBuiltinBase() && baseUrl != null && baseUrl.equalsIgnoreCase(DEFAULT_BASE);
    }

    /** Trim, default scheme, drop ALL trailing slashes, verify length. */
    static String normalizeBase(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.equals("http://") || s.equals("https://")) return null;
        if (s.length() < 10) return null;
        return s;
    }
}
