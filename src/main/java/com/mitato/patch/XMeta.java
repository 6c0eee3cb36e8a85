/*
 * Saves and restores the per-segment progress of a resumable download as a small JSON file. save
 * writes the whole state to a sibling .tmp file, syncs it, and renames it over the meta file. load
 * accepts stored values only when total, block and segment count all match the caller's values,
 * and returns null otherwise. load also recovers from a crash between the write and the rename:
 * when the meta file is missing, it promotes a valid .tmp file.
 */
package com.mitato.patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 断点续传进度持久化, UTF-8 JSON
 * 格式: {"total":N,"block":B,"done":[...]} 每段已下载字节数
 * 每次落盘先写 .tmp, 再 rename 覆盖正式文件
 */
public final class XMeta {
    private XMeta() {}

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** 先写 .tmp 并 sync, 再 rename 覆盖正式文件; 存盘异常一律吞掉, 下次保存会再覆盖 */
    public static void save(File meta, long total, long block, long[] done) {
        // meta must not be null: tmp is built before the try, so a null meta throws out of save
        // instead of being swallowed.
        File tmp = new File(meta.getParentFile(), meta.getName() + ".tmp");
        try {
            StringBuilder sb = new StringBuilder(done.length * 8 + 64);
            // For example, total 1000, block 256 and done {256,256,100,0} give
            // {"total":1000,"block":256,"done":[256,256,100,0]}.
            sb.append("{\"total\":").append(total)
              .append(",\"block\":").append(block)
              .append(",\"done\":[");
            for (int i = 0; i < done.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(done[i]);
            }
            sb.append("]}");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(sb.toString().getBytes(UTF8));
                fos.flush();
                fos.getFD().sync();
            } finally {
                fos.close();
            }
            if (!tmp.renameTo(meta)) {
                // rename 失败: 删除旧文件再尝试一次, 仍不行就复制内容
                meta.delete();
                if (!tmp.renameTo(meta)) {
                    // Last resort: copy the bytes over meta and then remove tmp.
                    copy(tmp, meta);
                    tmp.delete();
                }
            }
        } catch (Throwable ignored) {
            // 存盘失败不影响下载进度
        }
    }

    /** 读取进度; total、block 或段数不匹配时返回 null */
    public static long[] load(File meta, long total, long block, int segs) {
        File tmp = new File(meta.getParentFile(), meta.getName() + ".tmp");
        // When meta exists, any leftover tmp is ignored; the next save overwrites it.
        if (!meta.exists() && tmp.exists()) {
            // 主文件不在而 tmp 还在: tmp 有效就把它升格为主文件
            long[] fromTmp = parse(tmp, total, block, segs);
            if (fromTmp != null) {
                tmp.renameTo(meta);
                return fromTmp;
            }
        }
        // An invalid tmp with no meta ends here with null, so the caller starts without saved
        // progress.
        if (!meta.exists()) return null;
        return parse(meta, total, block, segs);
    }

    private static long[] parse(File f, long total, long block, int segs) {
        try {
            JSONObject j = new JSONObject(new String(readAll(f), UTF8));
            if (j.getLong("total") != total) return null;
            if (j.getLong("block") != block) return null;
            JSONArray arr = j.getJSONArray("done");
            if (arr.length() != segs) return null;
            long[] done = new long[segs];
            for (int i = 0; i < segs; i++) {
                long v = arr.getLong(i);
                // Negative counts are clamped to 0; all other values are kept as stored.
                done[i] = v < 0 ? 0 : v;
            }
            return done;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static byte[] readAll(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        try {
            // The buffer is sized to the current file length, at least 16 bytes. An empty file
            // gives an empty array, and parse then returns null.
            int cap = (int) Math.max(16, f.length());
            byte[] buf = new byte[cap];
            int off = 0, n;
            while (off < cap && (n = fis.read(buf, off, cap - off)) > 0) off += n;
            if (off == cap) return buf;
            byte[] trimmed = new byte[off];
            System.arraycopy(buf, 0, trimmed, 0, off);
            return trimmed;
        } finally {
            fis.close();
        }
    }

    /** 复制文件兜底, 给 rename 失败后用 */
    private static void copy(File src, File dst) throws IOException {
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                out.flush();
                out.getFD().sync();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
