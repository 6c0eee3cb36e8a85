/*
 * Shows a splash screen whose gradient and text colours follow the stored night-mode flag, centres
 * a programmatically drawn logo above the name and version, then opens MainActivity after a delay.
 * onCreate reads the preference, copies it into MainActivity's static night field, calls
 * MainActivity.applyBars, builds the layout and posts the delayed launch on a main-looper handler.
 * onDestroy clears that handler, so the launch can only fire while the activity is alive.
 * SplashLogo draws a filled circle, a white cloud and a stroked triangle, all scaled from the
 * circle radius.
 */
package com.garnevik.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 启动页：程序化绘制品牌标志，背景随浅/深模式切换，约 1.2s 后进入主界面。
 */
public class SplashActivity extends Activity {

    private static final long SPLASH_MS = 1200L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once in onCreate and read afterwards by splashBg and by both text colour choices, so it
     * must be assigned before those run.
     */
    private boolean dark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("xylx_prefs", MODE_PRIVATE);
        dark = prefs.getBoolean("night_mode", false);
        // The static flag is written before applyBars is called, so that call runs with the same
        // value as the preference.
        MainActivity.night = dark;
        MainActivity.applyBars(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(splashBg());

        // 品牌标志
        SplashLogo logo = new SplashLogo(this, dp(4));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(100), dp(100));
        lp.gravity = Gravity.CENTER;
        // With CENTER gravity, the negative top margin lifts the 100dp logo above the middle,
        // while the title and version margins of 64dp and 96dp push them below it.
        lp.topMargin = -dp(60);
        root.addView(logo, lp);

        // 品牌名（主标题）
        TextView title = new TextView(this);
        title.setText("灵析助手");
        title.setTextColor(dark ? 0xFFE9EEF8 : 0xFF14213A);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lt = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lt.gravity = Gravity.CENTER;
        lt.topMargin = dp(64);
        root.addView(title, lt);

        // 版本号（副标题）
        TextView ver = new TextView(this);
        ver.setText("v1.4");
        ver.setTextColor(dark ? 0xFF9AACC8 : 0xFF8494AD);
        ver.setTextSize(12);
        ver.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lv = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lv.gravity = Gravity.CENTER;
        lv.topMargin = dp(96);
        root.addView(ver, lv);

        setContentView(root);

        // Runs on the main looper after SPLASH_MS, 1200 ms.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                Intent i = new Intent(SplashActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                // Called after startActivity and finish, so this launch uses a fade instead of the
                // default transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, SPLASH_MS);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops the pending launch if the splash is destroyed within 1200 ms, for example by Back,
        // so MainActivity is not started afterwards.
        handler.removeCallbacksAndMessages(null);
    }

    private GradientDrawable splashBg() {
        if (dark) {
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {0xFF10141C, 0xFF0D1118, 0xFF0A0E14});
        }
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFFB9D3FF, 0xFFE2EDFF, 0xFFE4EDFA});
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 4dp gives 11.0 + 0.5 = 11.5, which truncates
     * to 11.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /** 品牌标志：圆形蓝底 + 白色对话云朵 + 圆角蓝色播放三角。 */
    private static final class SplashLogo extends View {
        private static final int BLUE = 0xFF3A7BFF;

        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cloud = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tri = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Pixel inset taken off the radius so the circle stays inside the view bounds.
         */
        private final int dp;

        SplashLogo(Context ctx, int dp) {
            super(ctx);
            this.dp = dp;
            circle.setStyle(Paint.Style.FILL);
            circle.setColor(BLUE);
            cloud.setStyle(Paint.Style.FILL);
            cloud.setColor(Color.WHITE);
            tri.setStyle(Paint.Style.STROKE);
            tri.setColor(BLUE);
            tri.setStrokeJoin(Paint.Join.ROUND);
            tri.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            // At density 2 the 100dp view is 200px wide and the inset is 8px, so r = 100 - 8 = 92.
            float r = Math.min(w, h) / 2f - dp;

            // 蓝色圆形底
            canvas.drawCircle(cx, cy, r, circle);

            // 坐标以 54 为基准按半径缩放
            float u = (r * 2.1f) / 54f;

            // 白色对话云朵
            fillCloud(canvas, u, cx, cy);

            // 圆角蓝色播放三角
            tri.setStrokeWidth(3.5f * (r / 54f));
            Path t = new Path();
            // The left edge sits at cx - triOff from cy - triRadius to cy + triRadius, and the tip
            // is at cx + 9.22 units on the centre line, so the triangle sits slightly right of
            // centre.
            float triRadius = 9.6f * (r / 54f);
            float triOff = 7.42f * (r / 54f);
            t.moveTo(cx - triOff, cy - triRadius);
            t.lineTo(cx - triOff, cy + triRadius);
            t.lineTo(cx + 9.22f * (r / 54f), cy);
            t.close();
            canvas.drawPath(t, tri);
        }

        /**
         * Coordinates are multiples of u around the centre, spanning x from -12u to +12u and y
         * from -8u to +8u.
         */
        private void fillCloud(Canvas canvas, float u, float cx, float cy) {
            Path p = new Path();
            // 云朵轮廓：上弧 -> 左上弧 -> 左侧 -> 左下圆角 -> 底边 -> 右下弧 -> 右上弧 -> 闭合
            p.moveTo(cx + 7.35f * u, cy - 1.96f * u);
            p.cubicTo(cx + 6.67f * u, cy - 5.41f * u, cx + 3.64f * u, cy - 8.00f * u, cx, cy - 8.00f * u);
            p.cubicTo(cx - 2.89f * u, cy - 8.00f * u, cx - 5.40f * u, cy - 6.36f * u, cx - 6.65f * u, cy - 3.96f * u);
            p.cubicTo(cx - 9.66f * u, cy - 3.64f * u, cx - 12.0f * u, cy - 1.09f * u, cx - 12.0f * u, cy + 2.0f * u);
            p.cubicTo(cx - 12.0f * u, cy + 5.31f * u, cx - 9.31f * u, cy + 8.00f * u, cx - 6.00f * u, cy + 8.00f * u);
            // The flat bottom edge joins the rounded lower-left corner to the lower-right arc.
            p.lineTo(cx + 7.0f * u, cy + 8.00f * u);
            p.cubicTo(cx + 9.76f * u, cy + 8.00f * u, cx + 12.0f * u, cy + 5.76f * u, cx + 12.0f * u, cy + 3.0f * u);
            // This curve ends exactly at the starting point, so close() adds no visible segment.
            p.cubicTo(cx + 12.0f * u, cy + 0.36f * u, cx + 9.95f * u, cy - 1.78f * u, cx + 7.35f * u, cy - 1.96f * u);
            p.close();
            canvas.drawPath(p, cloud);
        }
    }
}
