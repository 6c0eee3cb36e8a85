/*
 * A cloud drive's own sign-in page in a WebView. The sign-in leaves its cookies in the WebView's
 * CookieManager, where PanScreen, XBaidu and the rest read them per family (PanApi.cookieHosts /
 * loginHosts); Xunlei's are also kept as the credential that MainActivity.xlCredential reads. Once
 * the family's login cookie is there the page closes by itself (a family whose login cookie has no
 * known name closes by 完成 only, as any page sets cookies); 完成 closes it at any time.
 */
package com.garnevik.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 网盘登录页：登完自动回去，cookie 留给这家网盘。 */
public final class PanLoginActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String family;
    private WebView web;

    /** linkOrAccount is the share link (or Baidu account) the sign-in is for. */
    static void start(Activity a, String family, String linkOrAccount) {
        a.startActivity(new Intent(a, PanLoginActivity.class)
                .putExtra("family", family).putExtra("link", linkOrAccount));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        family = getIntent().getStringExtra("family");
        float d = getResources().getDisplayMetrics().density;

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding((int) (16 * d), (int) (10 * d), (int) (16 * d), (int) (10 * d));
        TextView title = new TextView(this);
        title.setText("登录" + PanApi.platformName(family) + (PanApi.loginNames(family).isEmpty() ? "，登好点「完成」" : "，登好会自动回去"));
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView done = new TextView(this);
        done.setText("完成");
        done.setTextColor(0xFF1D4ED8);
        done.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishLogin(); }
        });
        bar.addView(done);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        // 登录跳转都留在这个页面里
        web.setWebViewClient(new WebViewClient());

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(bar);
        col.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(col);
        web.loadUrl(PanApi.loginHosts(family)[0] + "/");
        if (!PanApi.loginNames(family).isEmpty()) ui.postDelayed(watch, 1000);
    }

    /** Looks for the family's login cookie once a second. */
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (PanApi.loggedIn(family, PanApi.cookiesOf(family))) finishLogin();
            else ui.postDelayed(this, 1000);
        }
    };

    private void finishLogin() {
        ui.removeCallbacks(watch);
        String cookies = PanApi.cookiesOf(family);
        CookieManager.getInstance().flush();
        if (PanApi.loggedIn(family, cookies)) {
            // 迅雷的登录态不从 WebView 读，另存一份凭证
            if ("xunlei".equals(family)) {
                getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE).edit()
                        .putString(MainActivity.KEY_XL_CRED, cookies).apply();
            }
            Toast.makeText(this, "已登录" + PanApi.platformName(family), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override protected void onDestroy() {
        ui.removeCallbacks(watch);
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
