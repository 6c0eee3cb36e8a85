/*
 * Plays one progressive media URL full-screen with ExoPlayer under a title line. start packs the
 * title, the URL and an optional Referer, Cookie and User-Agent into the Intent. onCreate builds
 * the black surface and the title, turns the non-empty header values into an HTTP data source, and
 * prepares the player so it starts at once. Tapping anywhere toggles play and pause, onStop
 * pauses, and onDestroy releases the player. A playback error replaces the title with its error
 * code.
 */
package com.garnevik.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * 独立播放页：全屏黑底画面 + 顶部标题。VideoScreen 长按舞台、PanScreen 的「播放」都走这里，
 * 请求带上调用方给的 Referer / Cookie / User-Agent（网盘直链不带这些会被拒）。
 */
public final class PlayerActivity extends Activity {

    /**
     * Intent extra keys: start writes them and onCreate reads them back, so both sides must use
     * these constants.
     */
    private static final String EX_TITLE = "title";
    private static final String EX_URL = "url";
    private static final String EX_REFERER = "referer";
    private static final String EX_COOKIES = "cookies";
    private static final String EX_UA = "ua";

    private SimpleExoPlayer player;
    private TextView titleView;

    /**
     * For callers without cookies or a user agent: both go as null, which onCreate treats the same
     * as an absent header.
     */
    static void start(Activity from, String title, String url, String referer) {
        start(from, title, url, referer, null, null);
    }

    /**
     * Any of referer, cookies and ua may be null or empty; onCreate drops such values instead of
     * sending empty headers.
     */
    static void start(Activity from, String title, String url, String referer,
                      String cookies, String ua) {
        Intent i = new Intent(from, PlayerActivity.class);
        i.putExtra(EX_TITLE, title);
        i.putExtra(EX_URL, url);
        i.putExtra(EX_REFERER, referer);
        i.putExtra(EX_COOKIES, cookies);
        i.putExtra(EX_UA, ua);
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent in = getIntent();
        String url = in.getStringExtra(EX_URL);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        SurfaceView surface = new SurfaceView(this);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        sp.gravity = Gravity.CENTER;
        root.addView(surface, sp);
        titleView = new TextView(this);
        String title = in.getStringExtra(EX_TITLE);
        titleView.setText(title == null ? "视频" : title);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(14);
        titleView.setPadding(32, 32, 32, 32);
        titleView.setShadowLayer(6f, 0f, 2f, 0xCC000000);
        root.addView(titleView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // 点画面：播放 / 暂停
        root.setOnClickListener(v -> {
            // The player is null when onCreate returned early for a missing URL, so a tap then
            // does nothing.
            if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
        });
        setContentView(root);
        // The view is set before this check so a finishing activity still has content; returning
        // here leaves player null, which is why the click handler, onStop and onDestroy test it.
        if (url == null || url.isEmpty()) { finish(); return; }

        // 只放非空的头；UA 走 setUserAgent，data source 在其余请求头之后写它
        Map<String, String> headers = new HashMap<>();
        putIf(headers, "Referer", in.getStringExtra(EX_REFERER));
        putIf(headers, "Cookie", in.getStringExtra(EX_COOKIES));
        // Connect and read each time out after 8000 ms; cross-protocol redirects are allowed so an
        // http link that redirects to https (or back) still plays.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8000).setReadTimeoutMs(8000)
            .setAllowCrossProtocolRedirects(true);
        // An empty or null UA leaves the data source's default user agent in place.
        String ua = in.getStringExtra(EX_UA);
        if (ua != null && !ua.isEmpty()) http.setUserAgent(ua);
        // With only a referer the map is {Referer}; with neither referer nor cookies no default
        // properties are set at all.
        if (!headers.isEmpty()) http.setDefaultRequestProperties(headers);
        // DefaultDataSource serves local schemes such as file and content itself and hands http
        // and https requests to the factory built above.
        DefaultDataSource.Factory dsFactory = new DefaultDataSource.Factory(this, http);

        player = new SimpleExoPlayer.Builder(this).build();
        // A failure in these two setters is swallowed so playback still goes ahead without them.
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE).build(), true);
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } catch (Throwable ignored) {}
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                // The title view doubles as the error line; a null error shows "?" in place of the
                // code.
                titleView.setText("这段视频放不出来（" + (error == null ? "?" : error.errorCode) + "）");
            }
        });
        player.setMediaSource(new ProgressiveMediaSource.Factory(dsFactory)
            .createMediaSource(MediaItem.fromUri(Uri.parse(url))));
        // prepare starts loading, and play-when-ready makes playback begin as soon as enough is
        // buffered.
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Puts the pair only when the value is non-null and non-empty, so a blank extra never becomes
     * an empty header.
     */
    private static void putIf(Map<String, String> m, String k, String v) {
        if (v != null && !v.isEmpty()) m.put(k, v);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 切到后台就暂停，回来由用户点画面继续
        if (player != null) player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Release errors are ignored; the field is nulled afterwards so no later callback
            // touches a released player.
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }
}
