/*
 * Drives the install button end to end against ReleaseServer over HTTPS. install starts the server
 * with the given APK file (or none) and VERSION, builds the launcher with the main app absent,
 * clicks install, and then pumps the main looper one task at a time. It records the status after
 * each task until the button is enabled again or 30 s of real time have been spent idle. Each test
 * then checks the statuses in order, mainly the last one, and the files left behind. Conscrypt
 * mode is off, so Robolectric leaves the JDK's own TLS provider in place for the HTTPS calls.
 */
package com.cyrilia.launcher;

import static com.cyrilia.launcher.Screen.button;
import static com.cyrilia.launcher.Screen.homeIntent;
import static com.cyrilia.launcher.Screen.status;
import static com.cyrilia.launcher.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubs.ReleaseServer;

/** The install button against stubs/ReleaseServer, reached as https://release.example. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainAppInstallerTest {
    /**
     * The version code the server publishes; the first test also gives it to the parsed archive,
     * so the two agree.
     */
    private static final int VERSION = 10240;

    /** Clicks install with com.cyrilia.tv absent and returns every status shown until the button is back. */
    private static List<String> install(File served) throws Exception {
        HttpsServer server = ReleaseServer.start(served, VERSION);
        try {
            LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, homeIntent()).setup().get();
            Button install = button(activity, R.string.button_install_main);
            install.performClick();
            List<String> shown = new ArrayList<>();
            // Counted in real sleeps: the clock this package reads is Robolectric's, which stands still.
            for (int waited = 0; !install.isEnabled() && waited < 30_000; ) {
                // Idle means background work has not posted anything yet, so real time is spent
                // instead.
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(10);
                    waited += 10;
                } else {
                    // Running one task at a time catches each intermediate status, such as a
                    // progress line, before a later task overwrites it.
                    shadowOf(Looper.getMainLooper()).runOneTask();
                    shown.add(status(activity));
                }
            }
            // Fails if 30 s of idle waiting pass with the button still disabled.
            assertTrue(install.isEnabled());
            assertEquals(text(R.string.button_install_main), install.getText().toString());
            return shown;
        } finally {
            // stop(0) frees port 443 at once, which matters because
            // reportsMissingReleaseAndUndersizedDownload calls install twice.
            server.stop(0);
        }
    }

    private static File apk(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the same size give the same bytes, and so the same digest,
        // on every run.
        new Random(size).nextBytes(bytes);
        File file = File.createTempFile("cyrilia-tv-", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void downloadsAndChecksReleaseThenStopsAtPinnedSignature() throws Exception {
        // The test expects the download to land at the provider's file path plus ".part". Archive
        // info is registered for that path so that parsing it reports the main package at VERSION.
        File partial = new File(LauncherApkProvider.apkFile(Screen.app()).getPath() + ".part");
        PackageInfo reported = new PackageInfo();
        reported.packageName = Screen.MAIN_PACKAGE;
        reported.versionCode = VERSION;
        // reported carries no signatures, and the run is expected to end at the wrong-signature
        // status.
        shadowOf(Screen.app().getPackageManager()).setPackageArchiveInfo(partial.getPath(), reported);

        List<String> shown = install(apk(300 * 1024));

        // 300 × 1024 bytes is reported as 300 KB of 300 KB at 100 percent.
        assertTrue(shown.toString(), shown.contains(Screen.app().getString(R.string.status_download_progress, 100, "300 KB", "300 KB")));
        assertEquals(text(R.string.status_download_wrong_signature), shown.get(shown.size() - 1));
        // After the signature is rejected, neither the partial nor the final file may remain, and
        // no installer is started.
        assertFalse(partial.exists());
        assertFalse(LauncherApkProvider.apkFile(Screen.app()).exists());
        assertNull(Screen.nextStarted());
    }

    @Test
    public void reportsMissingReleaseAndUndersizedDownload() throws Exception {
        // With a null APK the server answers the release query with "ok" false.
        List<String> shown = install(null);
        assertEquals(text(R.string.status_release_info_failed), shown.get(shown.size() - 1));

        // The 100 KB file must be rejected as invalid, while the 300 KB file above got as far as
        // the signature check.
        shown = install(apk(100 * 1024));
        assertEquals(text(R.string.status_download_invalid), shown.get(shown.size() - 1));
    }
}
