/*
 * Serves one APK file from the app's downloads directory through the content URI that apkUri
 * builds. Only URIs whose last path segment equals APK_NAME are answered: query gives its display
 * name and size, and openFile opens it read-only. Insert, delete and update change nothing.
 */
package com.cyrilia.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class LauncherApkProvider extends ContentProvider {
    private static final String APK_NAME = "cyrilia-tv-full.apk";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = apkFile(getContext());
        // Returns null rather than an empty cursor when the file is absent or the URI names
        // another file.
        if (file == null || !file.isFile() || !APK_NAME.equals(lastSegment(uri))) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{APK_NAME, file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must be exactly "r", so "w", "rw" and "rwt" are rejected before the file is
        // looked up.
        if (!"r".equals(mode) || !APK_NAME.equals(lastSegment(uri))) {
            throw new FileNotFoundException("Read only");
        }
        File file = apkFile(getContext());
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("APK not found");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static File apkFile(Context context) {
        File dir = downloadDirectory(context);
        return dir == null ? null : new File(dir, APK_NAME);
    }

    static Uri apkUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".apkinstall/" + APK_NAME);
    }

    /**
     * Uses the external files downloads directory, or cache/downloads when getExternalFilesDir
     * returns null as it does without external storage. Returns null if the directory cannot be
     * created.
     */
    private static File downloadDirectory(Context context) {
        if (context == null) {
            return null;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getCacheDir(), "downloads");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    private static String lastSegment(Uri uri) {
        // A null URI or one with no path gives "", which never matches APK_NAME.
        return uri == null ? "" : uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
    }
}
