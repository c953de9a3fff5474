/*
 * Downloads, verifies and opens the system package installer for a second app's APK whenever that
 * app has no launch intent on the device. start() runs on the UI thread and spawns a worker that
 * fetches JSON release metadata. The worker reuses a cached APK if its SHA-256, package name,
 * version code and signing certificate all match; otherwise it downloads to a ".part" file, checks
 * it the same way and renames it into place. Results return to the UI thread through postToUi and
 * reach the Listener as a status, a button label and an enabled flag. The host must call
 * onResume() after settings or the installer return and destroy() on teardown; volatile flags let
 * destroy() stop a running download.
 */
package com.cyrilia.launcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

final class MainAppInstaller {
    /**
     * Receives every state change as status text, button label and enabled flag; notifyState stops
     * delivering once destroyed is set.
     */
    interface Listener {
        void onInstallerState(String status, String buttonText, boolean buttonEnabled);
    }

    private static final String TAG = "JMDLauncherInstall";
    private static final String RELEASE_API =
            "https://release.example/api/app/latest.php";
    private static final String MAIN_PACKAGE = "com.cyrilia.tv";
    private static final String MAIN_CERT_SHA256 =
            "0b955a93c09b043e5ac3ee779fe6f2cac46f41ccddcb897a2b0eabd6f8a2a9ee";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Release metadata with a lower versionCode is rejected by loadReleaseInfo, so every
     * ReleaseInfo carries at least this value.
     */
    private static final int MIN_MAIN_VERSION_CODE = 10232;
    /**
     * The loop in openFollowingRedirects makes seven attempts: the first request plus six
     * redirects. A seventh redirect response fails the download.
     */
    private static final int MAX_REDIRECTS = 6;
    /**
     * Free space kept beyond the announced size: a 50 MiB APK needs at least 210 MiB usable in the
     * target directory.
     */
    private static final long STORAGE_MARGIN_BYTES = 160L * 1024 * 1024;
    /**
     * Checked both against Content-Length before reading and against the bytes actually streamed,
     * so a missing or false header cannot bypass it.
     */
    private static final long MAX_APK_BYTES = 700L * 1024 * 1024;
    /**
     * Written once by legacySslSocketFactory under the class lock. It stays null if TLS setup
     * failed, and connections then keep their default factory and hostname verifier.
     */
    private static volatile SSLSocketFactory legacySslSocketFactory;
    // Only hosts on the download allow-list pass hostname verification with the legacy socket factory.
    private static final HostnameVerifier LEGACY_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String host, SSLSession session) {
            return isAllowedHost(host) &&
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        }
    };

    /**
     * Immutable result of loadReleaseInfo. downloadUrl already carries the cache-busting
     * parameter, and sha256 is 64 lowercase hex characters.
     */
    private static final class ReleaseInfo {
        final int versionCode;
        final String downloadUrl;
        final String sha256;

        ReleaseInfo(int versionCode, String downloadUrl, String sha256) {
            this.versionCode = versionCode;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
        }
    }

    private final Activity activity;
    private final Listener listener;
    /**
     * These fields are read by the worker thread and written from the UI thread, hence volatile.
     * cancelled is reset by start and set by destroy; destroyed is never cleared.
     */
    private volatile boolean cancelled;
    private volatile boolean downloading;
    private volatile boolean destroyed;
    /**
     * Kept so destroy() can disconnect from the UI thread, which makes a worker blocked in a read
     * or connect throw and exit.
     */
    private volatile HttpURLConnection activeConnection;
    /**
     * Touched only on the UI thread; they record which external screen was opened so onResume can
     * interpret the return.
     */
    private boolean waitingForPermission;
    private boolean waitingForInstaller;

    MainAppInstaller(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * A second call while a download runs is ignored. If the app is already installed, any cached
     * APK is deleted and the ready state is reported with no download.
     */
    void start() {
        if (downloading || destroyed) return;
        if (isMainAppInstalled()) {
            deleteQuietly(LauncherApkProvider.apkFile(activity));
            notifyState(activity.getString(R.string.status_ready),
                    activity.getString(R.string.button_install_main), true);
            return;
        }
        cancelled = false;
        downloading = true;
        notifyState(activity.getString(R.string.status_download_starting),
                activity.getString(R.string.button_downloading), false);
        new Thread(new Runnable() {
            @Override public void run() {
                downloadAndInstall();
            }
        }, "launcher-main-apk-download").start();
    }

    /**
     * Returns false when the app is now installed or nothing is pending. It returns true while a
     * download runs or after it has handled a return from settings, or reported an unfinished
     * install.
     */
    boolean onResume() {
        if (isMainAppInstalled()) {
            waitingForPermission = false;
            waitingForInstaller = false;
            deleteQuietly(LauncherApkProvider.apkFile(activity));
            return false;
        }
        if (downloading) return true;
        // Coming back from the unknown-sources settings screen: install if permission was granted,
        // otherwise re-enable the button with a denial message.
        if (waitingForPermission) {
            if (canInstallPackages()) {
                waitingForPermission = false;
                launchInstaller();
            } else {
                waitingForPermission = false;
                notifyState(activity.getString(R.string.status_install_permission_denied),
                        activity.getString(R.string.button_install_main), true);
            }
            return true;
        }
        // Coming back from the installer without the app present means the user cancelled or the
        // install failed, so the button is offered again.
        if (waitingForInstaller) {
            waitingForInstaller = false;
            if (!isMainAppInstalled()) {
                notifyState(activity.getString(R.string.status_install_not_completed),
                        activity.getString(R.string.button_install_main), true);
                return true;
            }
        }
        return false;
    }

    /**
     * Irreversible. Setting cancelled makes the worker's catch block skip its UI update, and
     * disconnecting unblocks any pending network read.
     */
    void destroy() {
        destroyed = true;
        cancelled = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) connection.disconnect();
    }

    /**
     * Runs only on the worker thread started by start(). Every exit path clears downloading, so
     * start() can be called again after a failure.
     */
    private void downloadAndInstall() {
        File apk = LauncherApkProvider.apkFile(activity);
        // The partial file sits beside the final one, so renameTo moves it within a single
        // directory.
        File partial = apk == null ? null : new File(apk.getParentFile(), apk.getName() + ".part");
        try {
            if (apk == null || partial == null) {
                throw new IllegalStateException(activity.getString(R.string.status_download_storage_failed));
            }
            ReleaseInfo release = loadReleaseInfo();
            // A cached APK left by an earlier run is reused only if it matches the current
            // release. Any check failure deletes it and falls through to a fresh download.
            if (apk.isFile()) {
                try {
                    verifySha256(apk, release.sha256);
                    verifyApk(apk, release.versionCode);
                    downloading = false;
                    postReadyForInstall();
                    return;
                } catch (Exception cacheError) {
                    Log.w(TAG, "discard invalid cached main APK", cacheError);
                    deleteIfExists(apk);
                }
            }
            // Downloads never resume; a leftover partial from an interrupted run is removed first.
            deleteIfExists(partial);
            downloadApk(release.downloadUrl, partial);
            verifySha256(partial, release.sha256);
            verifyApk(partial, release.versionCode);
            // The final name is taken only after the partial has passed both the hash and the
            // package checks.
            deleteIfExists(apk);
            if (!partial.renameTo(apk)) {
                throw new IllegalStateException(activity.getString(R.string.status_download_save_failed));
            }
            downloading = false;
            postReadyForInstall();
        } catch (Exception e) {
            Log.e(TAG, "download main app failed", e);
            downloading = false;
            if (partial != null) deleteQuietly(partial);
            // After destroy() the failure is expected, so no state is posted.
            if (cancelled) return;
            postToUi(new Runnable() {
                @Override public void run() {
                    String message = e.getMessage();
                    if (message == null || message.trim().isEmpty()) {
                        message = activity.getString(R.string.status_download_failed);
                    }
                    notifyState(message, activity.getString(R.string.button_install_main), true);
                }
            });
        } finally {
            activeConnection = null;
        }
    }

    /**
     * requestInstall is posted to the UI thread because it starts activities and updates the UI.
     */
    private void postReadyForInstall() {
        postToUi(new Runnable() {
            @Override public void run() {
                notifyState(activity.getString(R.string.status_download_complete),
                        activity.getString(R.string.button_installing), false);
                requestInstall();
            }
        });
    }

    /**
     * The timestamp query parameter gives each request a distinct URL, so intermediate caches
     * cannot return stale metadata.
     */
    private ReleaseInfo loadReleaseInfo() throws Exception {
        HttpURLConnection connection = openConnection(
                RELEASE_API + "?_launcher=" + System.currentTimeMillis(),
                "application/json");
        activeConnection = connection;
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException(activity.getString(R.string.status_release_info_failed));
            }
            // Caps the JSON body at 1 MiB; readText throws once the next chunk would pass it.
            String body = readText(connection.getInputStream(), 1024 * 1024);
            JSONObject payload = new JSONObject(body);
            JSONObject apk = payload.optJSONObject("homeApk");
            if (!payload.optBoolean("ok", false) || apk == null) {
                throw new IllegalStateException(activity.getString(R.string.status_release_info_failed));
            }
            // A missing versionCode becomes 0 and fails the minimum check. A missing downloadUrl
            // becomes an empty string, which makes the URL constructor throw.
            int versionCode = apk.optInt("versionCode", 0);
            String downloadUrl = apk.optString("downloadUrl", "").trim();
            String sha256 = normalizeSha256(apk.optString("sha256", ""));
            URL url = new URL(downloadUrl);
            // The initial download URL must be HTTPS on the release host under the downloads path.
            // Later redirects are checked separately against the wider host allow-list.
            if (versionCode < MIN_MAIN_VERSION_CODE || sha256.isEmpty() ||
                    !"https".equalsIgnoreCase(url.getProtocol()) ||
                    !"release.example".equalsIgnoreCase(url.getHost()) ||
                    !url.getPath().startsWith("/downloads/home/")) {
                throw new IllegalStateException(activity.getString(R.string.status_release_info_failed));
            }
            return new ReleaseInfo(versionCode, cacheBustedUrl(downloadUrl), sha256);
        } finally {
            connection.disconnect();
            activeConnection = null;
        }
    }

    /**
     * Expects output to be the partial file. On any exception the caller deletes whatever was
     * written.
     */
    private void downloadApk(String url, File output) throws Exception {
        HttpURLConnection connection = openFollowingRedirects(url);
        activeConnection = connection;
        InputStream input = null;
        FileOutputStream out = null;
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException(activity.getString(R.string.status_download_failed));
            }
            // A value of -1 means the server sent no usable length.
            long total = contentLength(connection);
            if (total > MAX_APK_BYTES) {
                throw new IllegalStateException(activity.getString(R.string.status_download_invalid));
            }
            // Skipped when the length is unknown, so space is then not checked up front.
            if (total > 0 && output.getParentFile().getUsableSpace() < total + STORAGE_MARGIN_BYTES) {
                throw new IllegalStateException(activity.getString(R.string.status_download_no_space));
            }
            input = connection.getInputStream();
            out = new FileOutputStream(output);
            byte[] buffer = new byte[128 * 1024];
            long downloaded = 0;
            long lastProgressAt = 0;
            int lastPercent = -1;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                // Checked after every chunk, so cancellation takes effect within one read of up to
                // 128 KiB.
                ensureNotCancelled();
                out.write(buffer, 0, read);
                downloaded += read;
                if (downloaded > MAX_APK_BYTES) {
                    throw new IllegalStateException(activity.getString(R.string.status_download_invalid));
                }
                // Example: 30 MiB of 120 MiB gives 25. With an unknown total the value is -1.
                int percent = total > 0 ? (int) Math.min(100L, downloaded * 100L / total) : -1;
                long now = SystemClock.elapsedRealtime();
                // Posts at most once per 350 ms, and only when the percentage changes. With an
                // unknown total, percent stays -1, which equals the initial lastPercent, so
                // nothing is posted inside the loop.
                if (percent != lastPercent && now - lastProgressAt >= 350L) {
                    lastPercent = percent;
                    lastProgressAt = now;
                    postProgress(downloaded, total, percent);
                }
            }
            out.flush();
            // Fewer than 128 KiB is rejected outright, and a known length that differs from the
            // bytes read means the stream was cut short.
            if (downloaded < 128 * 1024 || (total > 0 && downloaded != total)) {
                throw new IllegalStateException(activity.getString(R.string.status_download_invalid));
            }
            postProgress(downloaded, total, 100);
        } finally {
            closeQuietly(out);
            closeQuietly(input);
            connection.disconnect();
            activeConnection = null;
        }
    }

    /**
     * Redirects are followed by hand so each hop's scheme and host can be checked before it is
     * contacted. The caller owns the returned connection.
     */
    private HttpURLConnection openFollowingRedirects(String url) throws Exception {
        String current = url;
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            ensureNotCancelled();
            HttpURLConnection connection = openConnection(
                    current, APK_MIME + ",*/*");
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            // Any non-3xx status, including errors, is returned as is; downloadApk checks it.
            if (status < 300 || status >= 400) return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null || location.trim().isEmpty() || i == MAX_REDIRECTS) {
                throw new IllegalStateException(activity.getString(R.string.status_download_failed));
            }
            URL next = new URL(new URL(current), location);
            if (!"https".equalsIgnoreCase(next.getProtocol()) ||
                    !isAllowedHost(next.getHost())) {
                throw new IllegalStateException(activity.getString(R.string.status_download_unsafe_redirect));
            }
            current = next.toString();
        }
        throw new IllegalStateException(activity.getString(R.string.status_download_failed));
    }

    /**
     * Rejects non-HTTPS URLs and hosts outside the allow-list before any connection is made.
     * Callers still have to call connect or getResponseCode.
     */
    private HttpURLConnection openConnection(String url, String accept) throws Exception {
        URL parsed = new URL(url);
        if (!"https".equalsIgnoreCase(parsed.getProtocol()) ||
                !isAllowedHost(parsed.getHost())) {
            throw new IllegalStateException(activity.getString(R.string.status_download_unsafe_redirect));
        }
        java.net.URLConnection raw = parsed.openConnection();
        if (!(raw instanceof HttpsURLConnection)) {
            throw new IllegalStateException(activity.getString(R.string.status_download_unsafe_redirect));
        }
        HttpsURLConnection connection = (HttpsURLConnection) raw;
        // When the shared factory exists, the hostname verifier is also swapped for one that
        // requires both the allow-list and the default verifier.
        SSLSocketFactory factory = legacySslSocketFactory();
        if (factory != null) {
            connection.setSSLSocketFactory(factory);
            connection.setHostnameVerifier(LEGACY_HOSTNAME_VERIFIER);
        }
        connection.setUseCaches(false);
        // Allows 15 s to connect and 120 s of silence between reads, not a limit on the whole
        // transfer.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(120_000);
        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("User-Agent", "CyriliaLauncher/1.0.1 Android");
        return connection;
    }

    /**
     * Parses the archive with the PackageManager and checks package name, exact version code and
     * signing certificate in that order, throwing a localized message for the first mismatch.
     */
    private void verifyApk(File apk, int expectedVersionCode) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? SigningCompat28.archiveInfo(pm, apk.getAbsolutePath())
                : pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // A null result means the file could not be parsed as an APK.
        if (info == null || !MAIN_PACKAGE.equals(info.packageName)) {
            throw new IllegalStateException(activity.getString(R.string.status_download_wrong_app));
        }
        // loadReleaseInfo never returns a version code below the minimum, so this comparison
        // always runs for downloads made here.
        if (expectedVersionCode > 0 && info.versionCode != expectedVersionCode) {
            throw new IllegalStateException(activity.getString(R.string.status_download_wrong_version));
        }
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? SigningCompat28.signatures(info)
                : info.signatures;
        if (!containsExpectedSignature(signatures)) {
            throw new IllegalStateException(activity.getString(R.string.status_download_wrong_signature));
        }
    }

    /**
     * Hashes each certificate's encoded bytes and compares the lowercase hex against the pinned
     * value. digest() resets the instance, so one MessageDigest serves the whole loop.
     */
    private boolean containsExpectedSignature(Signature[] signatures) throws Exception {
        if (signatures == null) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures) {
            if (signature == null) continue;
            String actual = toHex(digest.digest(signature.toByteArray()));
            if (MAIN_CERT_SHA256.equals(actual)) return true;
        }
        return false;
    }

    /**
     * From Android O the user must allow this app to install packages. The settings screen is
     * opened, and onResume picks up the result through waitingForPermission.
     */
    private void requestInstall() {
        if (!canInstallPackages()) {
            waitingForPermission = true;
            notifyState(activity.getString(R.string.status_install_permission),
                    activity.getString(R.string.button_installing), false);
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settings.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settings);
            } catch (Exception e) {
                waitingForPermission = false;
                Log.w(TAG, "open unknown app settings failed", e);
                notifyState(activity.getString(R.string.status_install_permission_failed),
                        activity.getString(R.string.button_install_main), true);
            }
            return;
        }
        launchInstaller();
    }

    /**
     * Tries the candidate intents in order and stops at the first one that resolves and starts.
     * The button is re-enabled only when none of them work.
     */
    private void launchInstaller() {
        File apk = LauncherApkProvider.apkFile(activity);
        if (apk == null || !apk.isFile()) {
            notifyState(activity.getString(R.string.status_download_missing),
                    activity.getString(R.string.button_install_main), true);
            return;
        }
        Uri uri = LauncherApkProvider.apkUri(activity);
        Intent[] candidates;
        // Before Android N, plain file URIs are tried first, with the provider's content URI as a
        // last resort. From N on, only the content URI is offered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri file = Uri.fromFile(apk);
            candidates = new Intent[]{
                    installIntent(Intent.ACTION_VIEW, file, false),
                    installIntent(Intent.ACTION_INSTALL_PACKAGE, file, false),
                    installIntent(Intent.ACTION_VIEW, uri, true)
            };
        } else {
            candidates = new Intent[]{
                    installIntent(Intent.ACTION_VIEW, uri, true),
                    installIntent(Intent.ACTION_INSTALL_PACKAGE, uri, true)
            };
        }
        // Unresolvable intents are skipped. A startActivity failure is logged and the next
        // candidate is tried.
        for (Intent intent : candidates) {
            if (intent.resolveActivity(activity.getPackageManager()) == null) continue;
            try {
                grantInstallerReadAccess(intent, uri);
                // Set before startActivity so that onResume, which runs after the installer
                // closes, knows to check the outcome.
                waitingForInstaller = true;
                notifyState(activity.getString(R.string.status_opening_installer),
                        activity.getString(R.string.button_installing), false);
                activity.startActivity(intent);
                return;
            } catch (Exception e) {
                Log.w(TAG, "open package installer failed", e);
            }
        }
        waitingForInstaller = false;
        notifyState(activity.getString(R.string.status_installer_missing),
                activity.getString(R.string.button_install_main), true);
    }

    /**
     * When grantRead is set, the URI is also placed in ClipData, so the read grant from the flag
     * covers it.
     */
    private Intent installIntent(String action, Uri uri, boolean grantRead) {
        Intent intent = new Intent(action);
        intent.setDataAndType(uri, APK_MIME);
        if (grantRead) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("节目单安装包", uri));
        }
        return intent;
    }

    /**
     * Only intents built with the read flag are handled. Each activity that matches the intent
     * also gets an explicit per-package read grant on the URI.
     */
    @SuppressWarnings("deprecation")
    private void grantInstallerReadAccess(Intent intent, Uri uri) {
        if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) return;
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> targets = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo target : targets) {
            if (target != null && target.activityInfo != null) {
                activity.grantUriPermission(
                        target.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    /**
     * Below Android O this always returns true; from O it reflects the per-app unknown-sources
     * setting.
     */
    private boolean canInstallPackages() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Installation is detected through a launcher intent, so an installed app without a launchable
     * activity counts as not installed.
     */
    private boolean isMainAppInstalled() {
        return activity.getPackageManager().getLaunchIntentForPackage(MAIN_PACKAGE) != null;
    }

    /**
     * A negative percent or unknown total produces the byte-count-only message, e.g. the final
     * call after an unknown-length download.
     */
    private void postProgress(final long downloaded, final long total, final int percent) {
        postToUi(new Runnable() {
            @Override public void run() {
                String status;
                if (percent < 0 || total <= 0) {
                    status = activity.getString(R.string.status_download_progress_unknown,
                            formatBytes(downloaded));
                } else {
                    status = activity.getString(R.string.status_download_progress,
                            percent, formatBytes(downloaded), formatBytes(total));
                }
                notifyState(status, activity.getString(R.string.button_downloading), false);
            }
        });
    }

    private void notifyState(String status, String buttonText, boolean buttonEnabled) {
        if (destroyed || listener == null) return;
        listener.onInstallerState(status, buttonText, buttonEnabled);
    }

    /**
     * destroyed and isFinishing are checked again when the runnable runs, because posted work can
     * run after destroy() or after the activity starts finishing.
     */
    private void postToUi(final Runnable action) {
        if (destroyed || action == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (!destroyed && !activity.isFinishing()) action.run();
            }
        });
    }

    /**
     * This message never reaches the UI: the cancelled or destroyed flag is set whenever this
     * throws, so the catch block stays silent.
     */
    private void ensureNotCancelled() {
        if (cancelled || destroyed) throw new IllegalStateException("download cancelled");
    }

    /**
     * Before Android N only the int getter is used. That is enough here, since anything above
     * MAX_APK_BYTES is rejected anyway.
     */
    private static long contentLength(HttpURLConnection connection) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? connection.getContentLengthLong()
                : connection.getContentLength();
    }

    /**
     * Reads until end of stream and decodes the bytes as UTF-8, throwing as soon as the
     * accumulated size would exceed max.
     */
    private static String readText(InputStream input, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) >= 0) {
            if (out.size() + n > max) throw new IllegalStateException("response too large");
            out.write(buffer, 0, n);
        }
        input.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Streams the whole file through SHA-256 and compares the lowercase hex result with expected,
     * which normalizeSha256 has already lowercased.
     */
    private static void verifySha256(File file, String expected) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[128 * 1024];
            int n;
            while ((n = input.read(buffer)) >= 0) digest.update(buffer, 0, n);
        } finally {
            input.close();
        }
        String actual = toHex(digest.digest());
        if (!expected.equals(actual)) {
            throw new IllegalStateException("安装包完整性校验失败，请重新下载。");
        }
    }

    /**
     * Trims and lowercases, then accepts only exactly 64 hex characters. Anything else yields "",
     * which loadReleaseInfo rejects.
     */
    private static String normalizeSha256(String value) {
        String text = value == null ? "" : value.trim().toLowerCase(Locale.US);
        return text.matches("[0-9a-f]{64}") ? text : "";
    }

    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking avoids sign extension: the byte -1 becomes "ff" rather than "ffffffff".
        for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value & 0xFF));
        return out.toString();
    }

    private static String cacheBustedUrl(String url) {
        return url + (url.indexOf('?') >= 0 ? '&' : '?') + "_launcherDownload=" +
                System.currentTimeMillis();
    }

    /**
     * Below 1 MiB this rounds down to whole KB (1536 gives "1 KB"); above it, one decimal place of
     * MB (5242880 gives "5.0 MB").
     */
    private static String formatBytes(long value) {
        if (value < 1024 * 1024) return (Math.max(0, value) / 1024) + " KB";
        return String.format(Locale.US, "%.1f MB", value / 1024.0 / 1024.0);
    }

    /**
     * Unlike deleteQuietly, this throws, so the download aborts when an old file cannot be
     * removed.
     */
    private static void deleteIfExists(File file) throws Exception {
        if (file != null && file.exists() && !file.delete()) {
            throw new IllegalStateException("无法清理旧安装包，请检查存储空间。");
        }
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "delete temporary APK failed: " + file.getAbsolutePath());
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares the lowercased ASCII (punycode) form of the host, and a conversion error rejects
     * it. Accepted are the release host exactly, the second listed domain, and any subdomain of
     * it.
     */
    private static boolean isAllowedHost(String host) {
        if (host == null) return false;
        String normalized;
        try {
            normalized = IDN.toASCII(host).toLowerCase(Locale.US);
        } catch (Exception ignored) {
            return false;
        }
        return "release.example".equals(normalized) ||
                "pgyer.com".equals(normalized) ||
                normalized.endsWith(".pgyer.com");
    }

    // Lazily builds a shared socket factory that validates server certificates with the platform trust
    // store; host checks are left to LEGACY_HOSTNAME_VERIFIER and the downloaded APK is checked against
    // the pinned signing certificate.
    private static SSLSocketFactory legacySslSocketFactory() {
        // Double-checked locking on the volatile field, so the factory is built at most once after
        // a successful init.
        if (legacySslSocketFactory != null) return legacySslSocketFactory;
        synchronized (MainAppInstaller.class) {
            if (legacySslSocketFactory != null) return legacySslSocketFactory;
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, null, new SecureRandom());
                legacySslSocketFactory = context.getSocketFactory();
            } catch (Exception e) {
                // On failure the field stays null, so each later call retries under the lock and
                // connections keep the platform defaults meanwhile.
                Log.w(TAG, "legacy SSL setup failed", e);
            }
            return legacySslSocketFactory;
        }
    }

    /**
     * Groups the API 28 signing calls, which are only called when SDK_INT is at least P.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static final class SigningCompat28 {
        static PackageInfo archiveInfo(PackageManager pm, String apk) {
            return pm.getPackageArchiveInfo(apk, PackageManager.GET_SIGNING_CERTIFICATES);
        }

        static Signature[] signatures(PackageInfo info) {
            if (info == null || info.signingInfo == null) return null;
            // With multiple signers, the current content signers are checked. With one signer, the
            // full rotation history is checked, so a history containing the pinned certificate
            // passes.
            return info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        }
    }
}
