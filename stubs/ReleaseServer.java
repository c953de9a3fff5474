/*
 * Stand-in for the release server at https://release.example, which can't be had here. Written
 * from MainAppInstaller's calls alone: over HTTPS on port 443 it serves the release description at
 * /api/app/latest.php and the one APK it was started with under /downloads/home/. The JVM that
 * talks to it is pointed here by settings only (stubs/hosts and the trust store that the build
 * makes; see README.md).
 *
 * Run: java -Drelease.keystore=target/release-example.p12 stubs/ReleaseServer.java APK VERSION_CODE
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    private ReleaseServer() {
    }

    /**
     * Serves apk as the release at versionCode; a null apk means the server holds no release.
     */
    public static HttpsServer start(File apk, int versionCode) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("release.keystore", "target/release-example.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        String apkPath = apk == null ? null : "/downloads/home/" + apk.getName();
        byte[] apkBytes = apk == null ? null : Files.readAllBytes(apk.toPath());
        String release = apk == null ? "{\"ok\":false}" : "{\"ok\":true,\"homeApk\":{\"versionCode\":" + versionCode
                + ",\"downloadUrl\":\"https://release.example" + apkPath + "\",\"sha256\":\"" + sha256(apkBytes) + "\"}}";

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/api/app/latest.php") ? release.getBytes(StandardCharsets.UTF_8)
                    : path.equals(apkPath) ? apkBytes : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", value & 0xFF));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("release server for " + args[0] + " at version " + args[1] + " on https://release.example");
    }
}
