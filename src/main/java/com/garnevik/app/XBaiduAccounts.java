/*
 * Keeps several saved Baidu cookie sets as a JSON array in private SharedPreferences, along with
 * the id of the one in use, and swaps the live web session between them. all and save are the only
 * readers and writers of the stored list: each changing method reloads with all, edits that copy,
 * then writes the whole list back with save. Switching clears the current web cookies through
 * PanApi and then writes the target account's cookie back. Adding an account takes two steps:
 * addViaLogin arms a static flag and starts login, and the host Activity's onResume must then call
 * onResume to register and select the result. showPicker builds the dialog that drives these calls
 * and runs the caller's changed callback after each change.
 */
package com.garnevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 百度账号管理：支持保存多个百度账号并切换。
 *
 * <p>切换时先清掉当前的百度 cookie，再把目标账号保存的 cookie 写回去。
 */
public final class XBaiduAccounts {
    /**
     * Preference file; KEY_LIST holds a JSON array of {id, name, cookie} objects and KEY_ACTIVE
     * holds the id of the account in use.
     */
    private static final String PREF = "xbaidu_accounts_v1";
    private static final String KEY_LIST = "accounts";
    private static final String KEY_ACTIVE = "active";
    /**
     * Main-thread handler, used to post the panel refresh after the background username lookup.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private static final int INK = 0xFF1F2937;
    private static final int MUTED = 0xFF6B7280;
    private static final int GREEN = 0xFF1F7A4C;

    private XBaiduAccounts() {}

    /**
     * Mutable holder; objects returned by all are fresh copies parsed from storage, so editing one
     * changes nothing stored until a list containing it is passed to save.
     */
    public static final class Account {
        public String id;
        public String name;
        public String cookie;
    }

    /**
     * The application context makes every caller, whatever Activity it passes, read the same
     * preference file.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Entries that are not objects, or that lack an id or a cookie, are dropped, and a blank name
     * becomes the default label; corrupt JSON makes the constructor throw and the method returns
     * an empty list.
     */
    public static synchronized List<Account> all(Context ctx) {
        List<Account> out = new ArrayList<>();
        try {
            String raw = sp(ctx).getString(KEY_LIST, "[]");
            JSONArray arr = new JSONArray(raw == null ? "[]" : raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.optJSONObject(i);
                if (j == null) continue;
                Account a = new Account();
                a.id = j.optString("id", "");
                a.name = j.optString("name", "");
                a.cookie = j.optString("cookie", "");
                if (a.id.length() == 0 || a.cookie.length() == 0) continue;
                if (a.name.length() == 0) a.name = "百度账号";
                out.add(a);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Writes both keys in one editor, storing a null active as an empty string; apply updates the
     * in-memory preferences at once, so a following all sees the new list; on an exception the old
     * values stay.
     */
    private static synchronized void save(Context ctx, List<Account> list, String active) {
        try {
            JSONArray arr = new JSONArray();
            for (Account a : list) {
                JSONObject j = new JSONObject();
                j.put("id", a.id);
                j.put("name", a.name);
                j.put("cookie", a.cookie);
                arr.put(j);
            }
            sp(ctx).edit()
                    .putString(KEY_LIST, arr.toString())
                    .putString(KEY_ACTIVE, active == null ? "" : active)
                    .apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the stored active account, or else falls back to the first saved account and
     * persists its id so later calls agree; returns null only when no accounts exist.
     */
    public static synchronized Account active(Context ctx) {
        List<Account> list = all(ctx);
        if (list.isEmpty()) return null;
        String id = sp(ctx).getString(KEY_ACTIVE, "");
        for (Account a : list) if (a.id.equals(id)) return a;
        Account a = list.get(0);
        sp(ctx).edit().putString(KEY_ACTIVE, a.id).apply();
        return a;
    }

    /** 取当前应该用的百度 Cookie：把当前登录态合并进当前账号，没有账号时自动登记。 */
    public static synchronized String activeCookie(Context ctx) {
        Account active = active(ctx);
        String merged = XBaidu.cookie();
        if (XBaidu.hasFullLogin(merged)) {
            if (active == null) {
                active = add(ctx, "百度账号", merged);
            } else {
                String fresh = merge(active.cookie, merged);
                if (!fresh.equals(active.cookie)) {
                    List<Account> list = all(ctx);
                    for (Account a : list) {
                        if (a.id.equals(active.id)) {
                            a.cookie = fresh;
                            // The list holds separate copies from all, so the returned object is
                            // updated as well.
                            active.cookie = fresh;
                            save(ctx, list, active.id);
                            break;
                        }
                    }
                }
            }
        }
        if (active != null && active.cookie != null && active.cookie.length() > 0) return active.cookie;
        return XBaidu.cookie();
    }

    /**
     * Old pairs go in first, then live pairs overwrite same-named ones while keeping their first
     * position; e.g. old "A=1; B=2" with live "B=3; C=4" gives "A=1; B=3; C=4".
     */
    private static String merge(String oldCookie, String liveCookie) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        put(map, oldCookie);
        put(map, liveCookie);
        StringBuilder out = new StringBuilder();
        for (String value : map.values()) {
            if (out.length() > 0) out.append("; ");
            out.append(value);
        }
        return out.toString();
    }

    /**
     * Keys each trimmed part by the text before its first '=' and stores the whole "name=value"
     * text; parts like "flag" or "=x" have no name and are skipped.
     */
    private static void put(LinkedHashMap<String, String> map, String cookie) {
        if (cookie == null) return;
        String[] parts = cookie.split(";");
        for (String part : parts) {
            String p = part == null ? "" : part.trim();
            int idx = p.indexOf('=');
            if (idx <= 0) continue;
            String key = p.substring(0, idx).trim();
            if (key.length() == 0) continue;
            map.put(key, p);
        }
    }

    /** 把当前已登录态同步回当前账号。 */
    public static synchronized void syncActive(Context ctx) {
        // Called only for its side effect of persisting the merge; the returned cookie is
        // discarded.
        activeCookie(ctx);
    }

    /** 添加/更新一个账号。BDUSS 相同视为同一个号，只刷新 cookie。 */
    public static synchronized Account add(Context ctx, String name, String cookie) {
        if (cookie == null || cookie.trim().length() == 0) return null;
        List<Account> list = all(ctx);
        String bduss = bduss(cookie);
        for (Account a : list) {
            String ac = a.cookie == null ? "" : a.cookie;
            // bduss returns "" rather than null, so the length check keeps two accounts without
            // BDUSS from matching each other.
            if (ac.equals(cookie) || (bduss != null && bduss.length() > 0 && bduss.equals(bduss(ac)))) {
                boolean changed = false;
                if (!cookie.equals(a.cookie)) { a.cookie = cookie; changed = true; }
                if (name != null && name.trim().length() > 0 && !name.trim().equals(a.name)) {
                    a.name = name.trim(); changed = true;
                }
                if (changed) save(ctx, list, a.id);
                return a;
            }
        }
        Account a = new Account();
        // A new account becomes the stored active one at once, but the web cookies are not touched
        // here.
        a.id = UUID.randomUUID().toString();
        a.name = name == null || name.trim().length() == 0 ? "百度账号" : name.trim();
        a.cookie = cookie;
        list.add(a);
        save(ctx, list, a.id);
        return a;
    }

    /**
     * Returns the value from the first part that begins with exactly "BDUSS=", or "" when the
     * cookie is null or has none; a name such as "BDUSS_BFESS" does not match because the prefix
     * includes '='.
     */
    private static String bduss(String cookie) {
        if (cookie == null) return "";
        String[] parts = cookie.split(";");
        for (String p : parts) {
            String s = p == null ? "" : p.trim();
            if (s.startsWith("BDUSS=")) return s.substring("BDUSS=".length());
        }
        return "";
    }

    /**
     * An unknown id returns without writing anything; removing the active account switches to the
     * first remaining account and restores its cookies, or clears the web cookies when none
     * remain.
     */
    public static synchronized void remove(Context ctx, String id) {
        List<Account> list = all(ctx);
        String active = sp(ctx).getString(KEY_ACTIVE, "");
        Account removed = null;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id.equals(id)) { removed = list.remove(i); break; }
        }
        if (removed == null) return;
        if (id.equals(active)) {
            active = list.isEmpty() ? "" : list.get(0).id;
            if (active.length() == 0) {
                try {
                    clearWebCookies();
                } catch (Throwable ignored) {}
            } else restore(ctx, list.get(0));
        }
        save(ctx, list, active);
    }

    /**
     * Blank names are ignored; the stored active id is kept, and a.id is used only when KEY_ACTIVE
     * is absent.
     */
    public static synchronized void rename(Context ctx, String id, String name) {
        if (name == null || name.trim().length() == 0) return;
        List<Account> list = all(ctx);
        for (Account a : list) {
            if (a.id.equals(id)) {
                a.name = name.trim();
                save(ctx, list, sp(ctx).getString(KEY_ACTIVE, a.id));
                return;
            }
        }
    }

    /** 切换到某个账号：清掉当前会话，注入目标账号的 cookie。 */
    public static synchronized void select(Context ctx, String id) {
        List<Account> list = all(ctx);
        Account target = null;
        for (Account a : list) if (a.id.equals(id)) { target = a; break; }
        if (target == null) return;
        restore(ctx, target);
        save(ctx, list, target.id);
    }

    /**
     * Clearing first keeps cookies from the previous session from staying alongside the target's;
     * a failure is swallowed, so storage can still record the switch.
     */
    private static void restore(Context ctx, Account target) {
        try {
            clearWebCookies();
            PanApi.saveAllCookies("baidu", target.cookie);
        } catch (Throwable ignored) {}
    }

    private static void clearWebCookies() { PanApi.clearWebCookies("baidu"); }

    /** 还没有保存账号时，把当前已登录的百度 Cookie 登记成第一个账号，并在后台取用户名改名。 */
    public static void ensureMigrated(Context ctx) {
        try {
            if (!all(ctx).isEmpty()) return;
            String cookie = XBaidu.cookie();
            if (!XBaidu.hasLogin(cookie)) return;
            final Account added = add(ctx, "百度账号", cookie);
            if (added == null) return;
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        XBaiduDrive.Info info = XBaiduDrive.info(cookie);
                        if (info != null && info.username != null && info.username.trim().length() > 0) {
                            rename(ctx, added.id, info.username);
                        }
                    } catch (Throwable ignored) {}
                }
            }, "xbaidu-name").start();
        } catch (Throwable ignored) {}
    }

    // 待登记的「新增账号」交接标志：按钮里起百度登录，onResume 再登记
    private static volatile boolean pendingAdd = false;

    /** 由宿主 Activity.onResume 调用：完成待添加账号的登记与切换 */
    public static void onResume(Activity activity, Runnable changed) {
        if (!pendingAdd) return;
        pendingAdd = false;
        String fresh = XBaidu.cookie();
        if (!XBaidu.hasLogin(fresh)) {
            // 登录没成（取消或没登进），顺手把当前账号的登录态恢复回网盘，别留个登出态
            Account cur = active(activity);
            // Selecting the current account again writes its cookies back, because addViaLogin had
            // cleared them.
            if (cur != null) select(activity, cur.id);
            if (changed != null) changed.run();
            return;
        }
        // add may return an existing account whose BDUSS matches; select then makes it active and
        // rewrites the cookies.
        final Account added = add(activity, "百度账号", fresh);
        if (added != null) select(activity, added.id);
        if (changed != null) changed.run();

        // 拿真实用户名刷新占位名（后台请求，回主线程刷面板）
        if (added == null) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    XBaiduDrive.Info info = XBaiduDrive.info(fresh);
                    if (info != null && info.username != null && info.username.trim().length() > 0) {
                        rename(activity, added.id, info.username);
                        // Posted to the main looper so changed runs on the same thread as the
                        // direct calls above, not on the lookup thread.
                        UI.post(new Runnable() {
                            @Override public void run() { if (changed != null) changed.run(); }
                        });
                    }
                } catch (Throwable ignored) {}
            }
        }, "xbaidu-name").start();
    }

    /**
     * 新增账号 = 先清掉当前百度会话，再起百度登录。
     * 登录结果由宿主 Activity.onResume 调 onResume() 收回并登记。
     */
    public static void addViaLogin(final Activity activity) {
        // Clears the session so login starts without the current account; saved accounts stay
        // untouched, so onResume can restore one if login fails.
        if (activity == null) return;
        try {
            clearWebCookies();
        } catch (Throwable ignored) {}
        pendingAdd = true;
        XBaidu.login(activity, "");
    }

    /**
     * The status line calls activeCookie before the list is read, so a freshly merged or
     * auto-registered account already shows in the rows; any exception while building becomes a
     * toast naming the exception class.
     */
    public static void showPicker(final Activity activity, final Runnable changed) {
        if (activity == null) return;
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            final float d = activity.getResources().getDisplayMetrics().density;
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding((int) (18f * d), (int) (16f * d), (int) (18f * d), (int) (16f * d));
            GradientDrawable card = new GradientDrawable();
            card.setColor(0xFFFFFFFF);
            card.setCornerRadius(18f * d);
            root.setBackground(card);

            TextView title = new TextView(activity);
            title.setText("百度网盘账号");
            title.setTextSize(18f);
            title.setTextColor(INK);
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            root.addView(title);

            TextView note = new TextView(activity);
            note.setText("切换账号后，「解析」和「我的网盘」会一起换过去");
            note.setTextSize(11f);
            note.setTextColor(MUTED);
            note.setPadding(0, (int) (4f * d), 0, (int) (6f * d));
            root.addView(note);

            TextView status = new TextView(activity);
            status.setText("当前登录态：" + XBaidu.cookieSummary(activeCookie(activity)));
            status.setTextSize(11f);
            status.setTextColor(GREEN);
            status.setPadding(0, 0, 0, (int) (8f * d));
            root.addView(status);

            final List<Account> list = all(activity);
            // activeId drives the highlight colour and the status text of each row; active may
            // persist the fallback to the first account.
            Account active = active(activity); final String activeId = active == null ? "" : active.id;
            if (list.isEmpty()) {
                TextView empty = new TextView(activity);
                empty.setText("还没有登录百度账号。\n点下面的「添加账号」登录一个。");
                empty.setTextSize(13f);
                empty.setTextColor(MUTED);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, (int) (22f * d), 0, (int) (22f * d));
                root.addView(empty);
            } else {
                ScrollView sc = new ScrollView(activity);
                LinearLayout rows = new LinearLayout(activity);
                rows.setOrientation(LinearLayout.VERTICAL);
                sc.addView(rows);
                for (int i = 0; i < list.size(); i++) {
                    final Account a = list.get(i);
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding((int) (12f * d), (int) (11f * d), (int) (12f * d), (int) (11f * d));
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(a.id.equals(activeId) ? 0xFFEFF7F2 : 0xFFF7F8F7);
                    bg.setCornerRadius(10f * d);
                    row.setBackground(bg);

                    LinearLayout main = new LinearLayout(activity);
                    main.setOrientation(LinearLayout.VERTICAL);
                    TextView line1 = new TextView(activity);
                    line1.setText(a.name);
                    line1.setTextSize(14f);
                    line1.setTextColor(INK);
                    line1.setTypeface(null, android.graphics.Typeface.BOLD);
                    main.addView(line1);
                    TextView line2 = new TextView(activity);
                    line2.setText(a.id.equals(activeId) ? "当前使用中" : "点此切换");
                    line2.setTextSize(11f);
                    line2.setTextColor(a.id.equals(activeId) ? GREEN : MUTED);
                    main.addView(line2);
                    // Zero width with weight 1 gives the name column all the remaining space,
                    // keeping the delete label at the right edge.
                    row.addView(main, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                    TextView del = new TextView(activity);
                    del.setText("删除");
                    del.setTextSize(11f);
                    del.setTextColor(0xFFB91C1C);
                    del.setPadding((int) (10f * d), (int) (6f * d), (int) (6f * d), (int) (6f * d));
                    // The delete label consumes its own click, so the row's select listener does
                    // not also fire.
                    del.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { confirmDelete(activity, a, dialog, changed); }
                    });
                    row.addView(del);

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Select first, then dismiss, then notify, so the callback sees the
                            // new active account and cookies.
                            select(activity, a.id);
                            dialog.dismiss();
                            if (changed != null) changed.run();
                        }
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = (int) (7f * d);
                    rows.addView(row, lp);
                }
                // Height is the smaller of 280dp and 42% of screen height; e.g. density 3 on a
                // 2400px screen gives min(840, 1008) = 840px, even for a single row.
                int maxH = (int) Math.min(280f * d, activity.getResources().getDisplayMetrics().heightPixels * 0.42f);
                root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxH));
            }

            LinearLayout actions = new LinearLayout(activity);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ap.topMargin = (int) (14f * d);
            root.addView(actions, ap);

            TextView add = button(activity, "添加账号", true, d);
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The picker closes before login starts, since the login screen takes over and
                    // onResume handles the result.
                    dialog.dismiss();
                    addViaLogin(activity); // 清旧 cookie → 进百度登录
                }
            });
            actions.addView(add, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView close = button(activity, "关闭", false, d);
            close.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog.dismiss(); }
            });
            // Weights 1 and 0.65 give the add button about 61% of the width.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.65f);
            cp.leftMargin = (int) (8f * d);
            actions.addView(close, cp);

            dialog.setContentView(root);
            dialog.show();
            // The transparent window background lets only the rounded card show, and the width is
            // set to 90% of the screen after show.
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(0x00000000));
                w.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Throwable t) {
            Toast.makeText(activity, "账号面板打不开：" + t.getClass().getSimpleName(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the positive button removes, then closes the picker and notifies; cancelling leaves the
     * picker open and unchanged.
     */
    private static void confirmDelete(final Activity activity, final Account account, final Dialog parent, final Runnable changed) {
        try {
            new AlertDialog.Builder(activity)
                    .setMessage("删除账号「" + account.name + "」？\n只删本机保存的登录信息，不会影响百度账号本身。")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            remove(activity, account.id);
                            parent.dismiss();
                            if (changed != null) changed.run();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } catch (Throwable ignored) {}
    }

    /**
     * Builds a pill-shaped label: the primary style is a green fill with bold white text, the
     * other a light grey fill with ink text; only vertical padding is set, so width comes from the
     * caller's layout params.
     */
    private static TextView button(Activity activity, String text, boolean primary, float d) {
        TextView b = new TextView(activity);
        b.setText(text);
        b.setTextSize(13f);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, (int) (11f * d), 0, (int) (11f * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(22f * d);
        if (primary) {
            bg.setColor(GREEN);
            b.setTextColor(0xFFFFFFFF);
            b.setTypeface(null, android.graphics.Typeface.BOLD);
        } else {
            bg.setColor(0xFFF1F3F2);
            b.setTextColor(INK);
        }
        b.setBackground(bg);
        return b;
    }
}
