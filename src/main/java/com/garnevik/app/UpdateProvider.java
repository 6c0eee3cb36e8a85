/*
 * Hands a downloaded update package to the system installer as a content:// URI, which newer
 * Android releases require instead of file://. uriForApk names a file of the app's own update
 * folder (<external files>/update/, where UpdateChecker.fileForUpdate puts packages) by its plain
 * name; the provider maps the name back to that folder only, and only for reading.
 */
package com.garnevik.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 只读 ContentProvider：content://com.garnevik.app.update/{文件名} → 外部私有目录 update/ 下的安装包。
 */
public class UpdateProvider extends ContentProvider {

    public static final String AUTHORITY = "com.garnevik.app.update";
    private static final String APK = "application/vnd.android.package-archive";

    /** 安装包 → content:// URI（Installer 通过反射调用）。 */
    public static Uri uriForApk(Context ctx, File apk) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(apk.getName()).build();
    }

    /** content://…/{name} → update/ 下的文件；名字带路径或不在该目录里 → null。 */
    private File fileOf(Uri u) {
        Context c = getContext();
        File base = c == null ? null : c.getExternalFilesDir(null);
        if (base == null || u == null || !AUTHORITY.equals(u.getAuthority()) || u.getPathSegments().size() != 1) return null;
        String name = u.getLastPathSegment();
        if (name == null || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")) return null;
        return new File(new File(base, "update"), name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri u) {
        return fileOf(u) == null ? null : APK;
    }

    /** 安装器读取的元信息：DISPLAY_NAME / SIZE。 */
    @Override
    public Cursor query(Uri u, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        File f = fileOf(u);
        if (f == null || !f.exists()) return null;
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder r = c.newRow();
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) r.add(f.getName());
            else if (OpenableColumns.SIZE.equals(col)) r.add(f.length());
            else r.add(null);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        File f = fileOf(u);
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(u));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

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
