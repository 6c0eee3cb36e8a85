/*
 * Gives other apps read-only access to files in two public folders, using URIs built by `uriFor`.
 * Every entry point passes the URI through `fileOf`. It rejects anything without the matching
 * authority, with other than two segments, with an unknown kind, or with a name that is not a
 * plain filename. It also requires the canonical path to stay inside the base folder. When
 * `fileOf` rejects a URI, `getType` returns a wildcard, `query` returns null and `openFile` throws
 * `FileNotFoundException`.
 */
package com.garnevik.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * 只读 ContentProvider：把公开目录（DCIM 下的专属子文件夹、Download）里的文件以
 * content://com.garnevik.app.open/{c|d}/{文件名} 的形式交给其它应用打开。
 * 文件名不能含路径分隔符或 ".."，解析出的路径必须落在对应父目录内。
 */
public class OpenProvider extends ContentProvider {

    public static final String AUTHORITY = "com.garnevik.app.open";

    /**
     * 为某个文件生成可打开的 content:// URI。dcim=true→DCIM 下的专属子文件夹，
     * false→Download 目录。kind 用 c/d 短码作第一段路径。
     */
    public static Uri uriFor(String name, boolean dcim) {
        // `appendPath` encodes the name, so a '/' in it stays inside one segment;
        // `getPathSegments` decodes it again, and `fileOf` then rejects the name.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(dcim ? "c" : "d").appendPath(name).build();
    }

    /** DCIM 区专属子文件夹名。 */
    static final String GALLERY = "灵析助手";

    /** 校验 content://…/kind/name，返回对应父目录内的文件；越界 / 非法 / kind 不识别 → null。 */
    static File fileOf(Uri u) {
        if (u == null || !AUTHORITY.equals(u.getAuthority())) return null;
        List<String> seg = u.getPathSegments();
        if (seg.size() != 2) return null;
        String kind = seg.get(0), name = seg.get(1);
        // A name of "." passes this test, but the canonical check below rejects it: it resolves to
        // `baseDir` itself, which lacks the trailing separator.
        if (name == null || name.isEmpty() || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || "..".equals(name)) return null;
        File baseDir;
        if ("c".equals(kind)) baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), GALLERY);
        else if ("d".equals(kind)) baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        else return null;
        File f = new File(baseDir, name);
        try {
            // Adding the separator stops a sibling folder such as "Download2" from passing a plain
            // prefix test against "Download"; canonical paths also resolve symlinks before the
            // comparison.
            if (!f.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) return null;
        } catch (Exception e) { return null; }
        return f;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** MIME 类型按文件名推断；URI 不合法时为 "*\/*"。 */
    @Override
    public String getType(Uri u) {
        File f = fileOf(u);
        if (f == null) return "*/*";
        return Mime.of(f.getName());
    }

    /** 元信息查询：只填 DISPLAY_NAME / SIZE，其它列给 null；文件不存在返回 null。 */
    @Override
    public Cursor query(Uri u, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        File f = fileOf(u);
        if (f == null || !f.exists()) return null;
        // A null projection means the caller wants the default columns, so only name and size are
        // returned.
        if (projection == null) projection = new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        // The cursor always holds exactly one row, for the single file.
        MatrixCursor c = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder r = c.newRow();
        for (String col : projection) {
            if (MediaStore.MediaColumns.DISPLAY_NAME.equals(col)) r.add(f.getName());
            else if (MediaStore.MediaColumns.SIZE.equals(col)) r.add(f.length());
            else r.add(null);
        }
        return c;
    }

    /** 以只读方式打开文件，忽略调用方传入的 mode。 */
    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        File f = fileOf(u);
        if (f == null) throw new FileNotFoundException("地址不合法: " + u);
        if (!f.exists()) throw new FileNotFoundException("文件不在了: " + f.getAbsolutePath());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** 本 Provider 只读——insert/update/delete 一律抛 UnsupportedOperationException。 */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }
}
