/*
 * Tests the content provider that exposes the downloaded APK for installing. Bytes are written to
 * the file apkFile names, and then, through the app's ContentResolver, the fixed URI that apkUri
 * returns must report that file's display name and size, the package-archive MIME type, and a
 * read-only descriptor holding the same bytes. Any other name under the same authority gives a
 * null query and a refused open, and so does write mode on the served name.
 */
package com.cyrilia.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherApkProviderTest {

    @Test
    public void servesDownloadedApkReadOnlyUnderItsNameAlone() throws Exception {
        byte[] apk = "downloaded apk".getBytes("UTF-8");
        // Writing through apkFile puts the bytes where the provider reads them, so no download is
        // needed.
        Files.write(LauncherApkProvider.apkFile(Screen.app()).toPath(), apk);
        Uri uri = Uri.parse("content://com.cyrilia.launcher.apkinstall/cyrilia-tv-full.apk");
        assertEquals(uri, LauncherApkProvider.apkUri(Screen.app()));
        ContentResolver resolver = Screen.app().getContentResolver();

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("cyrilia-tv-full.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        Uri other = Uri.parse("content://com.cyrilia.launcher.apkinstall/other.apk");
        // An unknown name yields a null cursor, not an empty one.
        assertNull(resolver.query(other, null, null, null, null));
        refused(resolver, uri, "rw");
        refused(resolver, other, "r");
    }

    /**
     * The check passes only on FileNotFoundException. An open that succeeds fails the test, and
     * any other exception is rethrown as an AssertionError, so it is never taken for a refusal.
     */
    private static void refused(ContentResolver resolver, Uri uri, String mode) {
        try {
            resolver.openFileDescriptor(uri, mode).close();
            fail(mode + " " + uri + " was served");
        } catch (FileNotFoundException expected) {
            // refused
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
