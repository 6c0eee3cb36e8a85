/*
 * Decides whether shared text contains a cloud-drive share link that this code will take over. If
 * it does, the link is resolved on a daemon background thread and each direct URL is handed to
 * XDl.start for download. intercept extracts the link, platform and four-character extraction
 * code, then takes one of three paths: Lanzou with no login, Baidu gated on a stored login cookie,
 * or a PanApi session that lists the share root. Folder entries in a Baidu share lead to
 * askTransfer, which posts a confirmation dialog, and then to doTransfer. All feedback goes
 * through toast, which posts onto the main-looper Handler UI so worker threads can call it.
 */
package com.garnevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** 网盘分享识别:拦截蓝奏/光鸭/百度链接,后台解析直链入队。 */
public final class XWebPan {
    /**
     * Bound to the main looper so that toasts and dialogs requested from worker threads run on the
     * UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private XWebPan() {}

    /** 命中支持的网盘链接返回 true(已接手处理)。非网盘返回 false 交给原流程。 */
    public static boolean intercept(final Activity act, final String txt) {
        if (act == null || txt == null) return false;
        String url; String plat;
        final String pwd;
        // Any failure while picking the link, platform or code counts as not a share, so the
        // caller's own flow continues instead of an exception escaping.
        try {
            url = PanApi.pickLink(txt);
            if (url == null || url.length() == 0) return false;
            plat = PanApi.platformOf(url);
            pwd = pickPwd(txt);
            if (plat == null) {
                return false; // 不是网盘链接,走原流程
            }
        } catch (Throwable t) {
            return false;
        }
        // 只接手蓝奏/光鸭/百度,其余交给原流程
        if (!("lanzou".equals(plat) || "guangya".equals(plat) || "baidu".equals(plat))) {
            return false;
        }
        // A recognised but unsupported platform still returns true, so the text is consumed and
        // only a toast is shown.
        if (!PanApi.supported(plat)) {
            toast(act, PanApi.platformName(plat) + " 这个分享暂时解析不了");
            return true;
        }
        // 蓝奏单独解析(不需要登录)
        if ("lanzou".equals(plat)) {
            final Context app = act.getApplicationContext();
            toast(act, "正在解析" + PanApi.platformName(plat) + "…");
            Thread th = new Thread(new Runnable() { public void run() {
                try {
                    XLanzou.Result r = XLanzou.resolve(url, pwd);
                    String mime = Mime.of(r.name);
                    // True for any MIME string starting with video or audio; it is passed to
                    // XDl.start as its media flag.
                    boolean media = mime.startsWith("video") || mime.startsWith("audio");
                    XDl.start(app, r.url, r.name, r.name, r.cookie, r.referer, r.ua, media, mime);
                    toast(app, "已开始下载：" + r.name);
                } catch (Throwable t) {
                    XErrors.recordThrowable(app, "PARSE", "蓝奏分享解析失败", t);
                    XProviderError pe = XProviderError.of("lanzou", t);
                    toast(app, pe.userMessage());
                }
            }}, "x-lanzou");
            // intercept returns true at once while resolution continues on this daemon thread.
            th.setDaemon(true);
            th.start();
            return true;
        }

        // 百度网盘必须先有登录 cookie;没有就引导去登录,登录完再解析
        String baiduCookie = "";
        if ("baidu".equals(plat)) {
            baiduCookie = XBaiduAccounts.activeCookie(act);
            // Without a usable cookie the link is handed to XBaidu.login and the text is still
            // consumed, so the user must trigger parsing again afterwards.
            if (!XBaidu.hasLogin(baiduCookie)) {
                toast(act, "百度网盘要先登录账号；已打开登录页，登录完回来再点「解析」");
                XBaidu.login(act, url);
                return true;
            }
        }
        // Copied into a final local so the Runnable can capture it; it stays empty for non-Baidu
        // platforms.
        final String loginCookie = baiduCookie;
        toast(act, "正在解析" + PanApi.platformName(plat) + "…");
        final Context app = act.getApplicationContext();
        final String platform = plat;
        Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    // The session is built from pwd and the Baidu cookie, and its fields then
                    // supply the cookie, referer and user agent reused for every download.
                    PanApi.Session s = PanApi.open(url, pwd, loginCookie);
                    // 列出分享根目录
                    List<PanApi.Node> nodes = PanApi.list(s, "0");

                    String cookie = s.loginCookies == null ? "" : s.loginCookies;
                    String referer = s.origin == null ? "" : s.origin + "/";
                    String ua = s.dlUa != null ? s.dlUa : s.ua;

                    // At most MAX = 30 files are queued, so a root listing of 45 files starts only
                    // the first 30 that yield a direct link; folders are only counted.
                    int queued = 0, skipDir = 0;
                    final int MAX = 30;
                    if (nodes != null) {
                        for (PanApi.Node n : nodes) {
                            if (n == null) continue;
                            if (n.dir) { skipDir++; continue; }
                            String fname = safe(n.name);
                            String direct;
                            // A file whose direct link fails is skipped, so one bad entry does not
                            // abort the rest.
                            try { direct = PanApi.direct(s, n); }
                            catch (Throwable t) { continue; }
                            if (direct == null || direct.length() == 0) continue;
                            // Pictures also set the flag here, unlike the Lanzou path, which
                            // derives it from the MIME type alone.
                            boolean media = n.audioVideo() || n.picture();
                            XDl.start(app, direct, fname, fname, cookie, referer, ua,
                                    media, Mime.of(fname));
                            queued++;
                            if (queued >= MAX) break;
                        }
                    }
                    if (queued > 0) {
                        toast(app, "已开始下载 " + queued + " 个文件，进度见通知栏"
                                + (skipDir > 0 ? "（跳过 " + skipDir + " 个文件夹）" : ""));
                    }
                    // 文件夹分享:一键转存到「我的百度网盘」,而不是只跳过文件夹
                    if ("baidu".equals(platform) && skipDir > 0) {
                        askTransfer(act, s, nodes, skipDir, queued);
                    } else if (skipDir > 0) {
                        toast(app, "这是文件夹分享，先转存到自己网盘再下里面的文件");
                    } else if (queued == 0) {
                        // 解析成功但 0 条:先做匿名探针,真失效说失效;否则提示登录问题
                        if ("baidu".equals(platform)) {
                            // The anonymous probe runs first, so an expired share is reported as
                            // expired even when a cookie exists. The blocking network call is
                            // acceptable because this runs on the worker thread.
                            if (baiduDead(url)) {
                                toast(app, "分享已失效或被取消（百度返回错误页），让分享者重新生成链接");
                            } else if (loginCookie.length() > 0) {
                                toast(app, "百度登录状态没被认出来，点「百度账号」重新登录后再解析");
                            } else {
                                toast(app, "百度网盘要先登录账号才能取直链");
                            }
                        } else {
                            toast(app, "没找到可下载的文件");
                        }
                    }
                } catch (Throwable t) {
                    // Every failure on this path is recorded under PARSE and turned into a
                    // platform-specific message through XProviderError.
                    XErrors.recordThrowable(app, "PARSE", "网盘分享解析失败", t);
                    XProviderError pe = XProviderError.of(platform, t);
                    toast(app, pe.userMessage());
                }
            }
        }, "x-webpan");
        th.setDaemon(true);
        th.start();
        return true;
    }

    /** 文件夹分享→问是否一键转存到自己百度网盘(主线程弹窗,后台转存) */
    private static void askTransfer(final Activity act, final PanApi.Session s,
                                    final List<PanApi.Node> nodes, final int skipDir, final int queued) {
        // Only folders with a non-empty fid are offered for transfer; folders without one still
        // count in skipDir.
        final List<PanApi.Node> dirs = new ArrayList<>();
        if (nodes != null) {
            for (PanApi.Node n : nodes) {
                if (n != null && n.dir && n.fid != null && n.fid.length() != 0) dirs.add(n);
            }
        }
        UI.post(new Runnable() { public void run() {
            // This runs later on the main thread, so the Activity may already be finishing; in
            // that case the prompt is dropped silently.
            if (act == null || act.isFinishing()) return;
            if (dirs.isEmpty()) {
                toast(act, "这个文件夹分享没拿到可转存的编号，重新解析一次");
                return;
            }
            // With queued 3 and skipDir 2 the text mentions both counts; with queued 0 it mentions
            // only the folders.
            String msg = queued > 0
                    ? "已开始下载 " + queued + " 个文件；另外还有 " + skipDir + " 个文件夹。\n\n"
                    : "这是文件夹分享，里面有 " + skipDir + " 个文件夹。\n\n";
            new AlertDialog.Builder(act).setTitle("文件夹分享")
                    .setMessage(msg + "可以一键转存到你的百度网盘根目录，再进「我的网盘」下载里面的文件。")
                    .setPositiveButton("一键转存", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) { doTransfer(act, s, dirs); }
                    })
                    .setNegativeButton("取消", null).show();
        }});
    }

    /**
     * Shows a non-cancelable progress dialog and starts XBaiduTransfer; the callback dismisses the
     * dialog and reports the outcome.
     */
    private static void doTransfer(final Activity act, final PanApi.Session s, final List<PanApi.Node> dirs) {
        if (act == null || act.isFinishing()) return;
        final android.app.ProgressDialog pd = new android.app.ProgressDialog(act);
        pd.setMessage("正在转存到百度网盘…");
        pd.setCancelable(false);
        // An exception from show is swallowed, so the transfer is still started.
        try { pd.show(); } catch (Throwable ig) {}
        XBaiduTransfer.start(act.getApplicationContext(), s, dirs, new XBaiduTransfer.Callback() {
            public void done(final boolean ok, final String msg, final int ignored) {
                try { if (pd.isShowing()) pd.dismiss(); } catch (Throwable ig) {}
                // The Activity is rechecked because it may have finished while the transfer ran;
                // the third callback argument is not used.
                if (act == null || act.isFinishing()) return;
                if (!ok) {
                    new AlertDialog.Builder(act).setTitle("转存失败")
                            .setMessage(msg == null || msg.length() == 0 ? "百度没有完成转存，稍后再试" : msg)
                            .setPositiveButton("知道了", null).show();
                    return;
                }
                new AlertDialog.Builder(act).setTitle("已转存到我的网盘")
                        .setMessage((msg == null ? "" : msg) + "\n\n现在去「我的网盘」的百度网盘页签，下拉刷新就能看到并下载。")
                        .setPositiveButton("去我的网盘", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { XDriveActivity.open(act); }
                        })
                        .setNegativeButton("关闭", null).show();
            }
        });
    }

    /** 解析页进来时,把分享里的提取码填进输入框(提取码框已有内容则不动) */
    public static void fillPwd(Activity act) {
        // Reads the etLink and etPwd fields by reflection, so this only has an effect on
        // Activities declaring them; a missing field or a wrong type ends in a silent return.
        if (act == null) return;
        try {
            EditText etLink = (EditText) findField(act, "etLink");
            EditText etPwd = (EditText) findField(act, "etPwd");
            if (etLink == null || etPwd == null) return;
            // A code the user already typed is never overwritten.
            if (etPwd.getText().toString().trim().length() > 0) return;
            String p = pickPwd(etLink.getText().toString());
            if (p != null && p.length() > 0) etPwd.setText(p);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Walks up from the runtime class through its superclasses, so a field declared in a parent
     * class is found. Access errors return null at once instead of trying the next superclass.
     */
    private static Object findField(Object obj, String name) {
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** 从分享文案里取 4 位提取码:结尾「 提取码 xxxx」→ ?pwd= → 带标签的码 → 标签后的独立 4 位码 */
    public static String pickPwd(String txt) {
        if (txt == null) return "";
        try {
            // 结尾格式:「… 提取码 xxxx」
            int i = txt.lastIndexOf(" 提取码 ");
            if (i >= 0) {
                String tail = txt.substring(i + " 提取码 ".length()).trim();
                // Only a remainder of exactly four alphanumerics counts; trailing words make this
                // rule fail, and the patterns below are tried.
                if (tail.matches("[A-Za-z0-9]{4}")) return tail;
            }
            // The code must be followed by &, #, whitespace or the end of the text, so pwd=abcde
            // is rejected rather than truncated to abcd.
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("[?&]pwd=([A-Za-z0-9]{4})(?:[&#\\s]|$)").matcher(txt);
            if (m.find()) return m.group(1);
            // Accepts a label followed by an optional ASCII or full-width colon or an equals sign.
            // The lookahead rejects longer tokens: a label then ab12 matches, but a label then
            // ab123 does not.
            m = java.util.regex.Pattern
                    .compile("(?:提取码|提取碼|访问码|訪問碼|密码|密碼)\\s*[:：=]?\\s*([A-Za-z0-9]{4})(?![A-Za-z0-9])").matcher(txt);
            if (m.find()) return m.group(1);
            // 弱格式: 标签后 160 字内找独立 4 位码(跳过纯数字和 http)
            m = java.util.regex.Pattern.compile("(?:提取码|提取碼|访问码|訪問碼)").matcher(txt);
            if (m.find()) {
                int start = m.end();
                // The window is the 160 characters after the first label, clipped at the end of
                // the text.
                int end = Math.min(txt.length(), start + 160);
                java.util.regex.Matcher m2 = java.util.regex.Pattern
                        .compile("(?<![A-Za-z0-9])([A-Za-z0-9]{4})(?![A-Za-z0-9])")
                        .matcher(txt.substring(start, end));
                while (m2.find()) {
                    String code = m2.group(1);
                    // On four-character tokens this skips all-digit codes such as 1234, and http
                    // is skipped so a link right after the label is not taken as the code.
                    if (code.matches("\\d{1,4}")) continue;
                    if ("http".equalsIgnoreCase(code)) continue;
                    return code;
                }
            }
        } catch (Throwable ignore) {
        }
        // Returns an empty string, never null, when nothing matches or a pattern throws.
        return "";
    }

    /** 匿名探针:不带登录 cookie 访问分享页,跳转到 wap/error 页面表示分享失效/被取消 */
    private static boolean baiduDead(String link) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(link).openConnection();
            // Redirects are not followed, so the Location header of the first response can be
            // inspected.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
            int code = c.getResponseCode();
            String loc = c.getHeaderField("Location");
            // The share is dead only on 301, 302 or 404 with a Location containing wap/error; any
            // other response or an error counts as alive, which leads the caller to the login
            // messages.
            return (code == 301 || code == 302 || code == 404) && loc != null && loc.contains("wap/error");
        } catch (Throwable ignore) {
            return false;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
        }
    }

    /**
     * Null or blank names become a default label, path separators become underscores, and names
     * over 120 characters are shortened.
     */
    private static String safe(String n) {
        if (n == null) return "网盘文件";
        n = n.trim();
        if (n.length() == 0) n = "网盘文件";
        n = n.replace('/', '_').replace('\\', '_');
        if (n.length() > 120) {
            int dot = n.lastIndexOf('.');
            // A 130-character name ending in .mp4 becomes its first 110 characters plus .mp4, 114
            // in total. A dot at index 0, or more than 10 characters from the end, drops the
            // suffix.
            String suf = dot > 0 && n.length() - dot <= 10 ? n.substring(dot) : "";
            n = n.substring(0, 110) + suf;
        }
        return n;
    }

    /**
     * Safe to call from any thread because showing is posted to the main looper; failures while
     * showing are ignored.
     */
    private static void toast(final Context ctx, final String msg) {
        UI.post(new Runnable() {
            public void run() {
                try { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show(); }
                catch (Throwable ignore) {}
            }
        });
    }
}
