package com.garnevik.app;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.BitSet;
import java.util.List;

final class VideoScreen implements Screen {

    /** 当前解析 id（与 base 一起拼播放 URL） */
    private String parseId;

    /** -1 / null 表示未播放 */
    private int playerIndex = -1;
    private String playerUrl;
    private String playerName;
    private Item playerItem;
    private int playerAttempt;
    private Item playerDirectItem;

    // UI handles
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout playerCard;
    private FrameLayout playerStage;
    private TextView playerTitle, playerCount, playerDownload;
    private LinearLayout galleryBox;
    private View inputWrap;
    private LinearLayout ctlRow;
    private LinearLayout galleryGrid;
    private TextView galleryInfo;     // 统计："共 N 张 · 已选 M 张"
    private TextView galleryDownload; // 下载按钮
    private BitSet gallerySel;        // 选中的图索引
    private final MainActivity host;

    /** 单条结果卡片 */
    private View itemCard(Item it, final int i) {
        LinearLayout card = host.card(16);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        // The item being played shows a tag instead of a button, so it cannot be started again
        // from its own card.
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
        // Invalid items that are not playing get no action at all.
        if (playing) {
            head.addView(host.tagView("正在放", 0xFF1D4ED8), mp);
        } else if (it.valid) {
            TextView btn = host.chipButton(it.isGallery() ? "看图集" : "放这条",
                    0xFF1D4ED8, 0x142563EB, 0x262563EB);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { play(i, it); }
            });
            head.addView(btn, mp);
        }
        card.addView(head, host.wrap(0));

        // 副标题：来源 / 扩展名 / 图集数 / 无音轨 提示
        StringBuilder sb = new StringBuilder();
        // resolvedBy takes precedence over source. The separator is added only when something is
        // already in front of it.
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
                // Only indices inside imageList are checked, so extra live entries are not
                // counted.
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
            err.setTextColor(MainActivity.sem(0xFFD92D3F));
            err.setMaxLines(4);
            card.addView(err, host.wrap(8));
        }
        return card;
    }

    /** 触发播放 / 打开图集浮层 */
    private void play(int i, Item it) {
        // Without a parse id no play URL can be built. This covers both videos and galleries.
        if (parseId == null || parseId.isEmpty()) {
            host.toast("解析结果已失效，请重新解析");
            return;
        }
        // Galleries open the overlay instead of the player. openGallery sets playerIndex itself,
        // so the card list shows "正在放" for it.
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
        playerUrl = playUrlFor(i);
        playerAttempt = 0;
        playerDirectItem = it;
        playerTitle.setText(playerName);
        playerCount.setText("");
        // 浮层内容重置
        galleryBox.removeAllViews();
        // Every index in [0, size) starts selected, so the download button opens with the full
        // count.
        gallerySel = new BitSet(it.imageList.size());
        gallerySel.set(0, it.imageList.size());     // 默认全选

        // 第一行：[收起] [统计文字]
        LinearLayout head = host.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView collapse = host.chipButtonMini("收起", 0xFF55678A, 0x142563EB, 0x262563EB);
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
        TextView selAll = host.chipButtonMini("全选", 0xFF1D4ED8, 0x142563EB, 0x262563EB);
        selAll.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (playerItem == null || playerItem.imageList == null) return;
                // Selects every image of the current item again. The grid is rebuilt so all check
                // marks are repainted.
                gallerySel.set(0, playerItem.imageList.size());
                renderGalleryGrid();
            }
        });
        sel.addView(selAll, host.wrap(0));
        LinearLayout.LayoutParams ga = host.wrap(0);
        ga.leftMargin = dp(8);
        TextView selNone = host.chipButtonMini("全不选", 0xFF55678A, 0x142563EB, 0x262563EB);
        selNone.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clearing leaves no selection, and the rebuilt grid shows that.
                gallerySel.clear();
                renderGalleryGrid();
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
                host.gradLR(0xFF1E3FBF, 0xFF2F7BF6, 999), 0x33FFFFFF));
        galleryDownload.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onGalleryDownload(); }
        });
        LinearLayout.LayoutParams dp2 = host.wide(8, 0);
        dp2.gravity = Gravity.CENTER_HORIZONTAL;
        galleryBox.addView(galleryDownload, dp2);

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
        // Runs last, after galleryInfo and galleryDownload exist. This replaces the placeholder
        // button text with the real count and enabled state.
        syncGalleryInfo();
    }

    /** 刷新"共 N 张 · 已选 M 张"统计 + 主按钮计数 */
    private void syncGalleryInfo() {
        if (playerItem == null || playerItem.imageList == null || galleryInfo == null) return;
        int total = playerItem.imageList.size();
        // With no selection set, the count is 0, which disables and dims the download button.
        int cnt = gallerySel == null ? 0 : Math.max(0, gallerySel.cardinality());
        int liveCnt = 0;
        // Only selected images with a live variant are counted. The count is shown only when it is
        // above zero.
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
        // Each column gets a third of the stage width minus the two gaps, with a dp(72) minimum.
        // The same value is used as the thumbnail height, so the cells come out roughly square.
        int cellW = Math.max(dp(72), avail / cols);
        LinearLayout current = null;
        for (int i = 0; i < list.size(); i++) {
            final int idx = i;
            if (i % cols == 0) {
                current = new LinearLayout(host);
                current.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Rows after the first get a top gap equal to the column gap.
                rp.topMargin = (i == 0) ? 0 : dp(8);
                galleryGrid.addView(current, rp);
            }
            // 单格容器：缩略图 + 角标
            LinearLayout cell = new LinearLayout(host);
            cell.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Every column except the last gets a right gap, so a row holds exactly cols - 1 gaps,
            // matching the deduction above.
            if (i % cols != cols - 1) cp.rightMargin = gap;
            current.addView(cell, cp);

            // 缩略图容器：固定高度 + 圆角裁剪
            FrameLayout thumb = new FrameLayout(host);
            thumb.setBackground(host.solid(0x0F2563EB, 16));
            // Rounded clipping is optional. If it throws, the thumbnail keeps square corners and
            // the grid is still built.
            try {
                thumb.setClipToOutline(true);
                thumb.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
            } catch (Throwable ignore) {}
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, cellW);
            thumb.setLayoutParams(tp);
            // 缩略图 ImageView 异步加载（CENTER_CROP 裁剪）
            final ImageView iv = new ImageView(host);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.addView(iv, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
                TextView dong = new TextView(host);
                dong.setText("动");
                dong.setTextSize(11.5f);
                dong.setTypeface(dong.getTypeface(), Typeface.BOLD);
                dong.setTextColor(0xFFFFFFFF);
                dong.setGravity(Gravity.CENTER);
                dong.setBackground(host.solid(0xB32563EB, 999));
                dong.setPadding(dp(4), 0, dp(4), 0);
                FrameLayout.LayoutParams dp3 = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(18));
                dp3.gravity = Gravity.TOP | Gravity.START;
                dp3.topMargin = dp(4);
                dp3.leftMargin = dp(4);
                thumb.addView(dong, dp3);
            }
            cell.addView(thumb, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, cellW));

            // 点整格：切换选中
            final Item it0 = playerItem;
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Toggles one index and repaints only this cell's badge. Then the count text
                    // is refreshed.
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
        // Set before the thread starts so the main-thread check below can compare against it.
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
                    if (c.getResponseCode() != 200) return;
                    // 两阶段解码：先 inJustDecodeBounds 量尺寸算 inSampleSize，再解码本体；
                    // 流不支持 reset 时重连一次再读
                    java.io.InputStream is = new java.io.BufferedInputStream(c.getInputStream(), 32 * 1024);
                    android.graphics.BitmapFactory.Options bo = new android.graphics.BitmapFactory.Options();
                    bo.inJustDecodeBounds = true;
                    // mark 上限 1 MB
                    try { is.mark(1024 * 1024); } catch (Throwable ignore) {}
                    android.graphics.BitmapFactory.decodeStream(is, null, bo);
                    int sample = 1;
                    while (bo.outWidth / (sample * 2) >= 400) sample *= 2;  // 缩小后宽度不低于 400
                    android.graphics.BitmapFactory.Options bo2 = new android.graphics.BitmapFactory.Options();
                    bo2.inSampleSize = sample;
                    // The full decode must start from the first byte. A stream that cannot rewind
                    // is replaced by a fresh connection with the same headers.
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
                    final android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(is, null, bo2);
                    try { is.close(); } catch (Throwable ignore) {}
                    if (bmp == null) return;
                    ui.post(new Runnable() {
                        @Override public void run() {
                            Object tag = iv.getTag();
                            // Only draws the bitmap if this ImageView still carries the URL it was
                            // loading for. A result that arrives after the view got another tag is
                            // dropped.
                            if (!(tag instanceof String) || !url.equals(tag)) return;
                            iv.setImageBitmap(bmp);
                        }
                    });
                } catch (Throwable ignore) {} finally {
                    // c may have been replaced by the reconnect, so this closes the last
                    // connection opened. Any failure leaves the cell showing only its plain
                    // background.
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
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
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
        // Resetting playerIndex to -1 removes the "正在放" tag when the result list is rendered
        // again.
        playerIndex = -1;
        playerItem = null;
        playerUrl = null;
        gallerySel = null;
        if (playerCard != null) playerCard.setVisibility(View.GONE);
        if (galleryBox != null) galleryBox.setVisibility(View.GONE);
        // Brings back the stage, controls and download button that openGallery hid.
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
}
