/*
 * Drives the AppInfo bridge's update install against a local https server that returns fixed
 * bytes. One test checks that a matching checksum gives a success event and an ACTION_VIEW
 * installer intent. Another checks that a wrong checksum reports the mismatch and leaves no file.
 * A third checks that bad input, a foreign URL, missing install permission and a foreign page are
 * each refused before any download, and the last reads the manifest version.
 */
package online.galvevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.bridge.AppInfoBridge;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppInfoBridgeTest extends AppTest {
    private static final byte[] APK = "the update".getBytes(StandardCharsets.UTF_8);
    private AppInfoBridge appInfo;
    private HttpsServer server;

    @Before
    public void openTrustedPage() throws Exception {
        webView.loadUrl("https://app.example/");
        appInfo = jsInterface("AppInfo");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        server = serve(200, APK, new ArrayList<>());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String sha256(byte[] bytes) throws Exception {
        // Produces upper-case hex, which the download thread still accepts because it compares
        // without regard to case.
        return String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    private String installResult(String checksum) throws Exception {
        assertEquals("started", appInfo.installUpdate("https://app.example/taiga.apk", checksum, "taiga.apk"));
        // Waits up to 500 × 10 ms, five seconds, for the download thread to clear its flag, then
        // flushes the loopers to read the posted event.
        for (int i = 0; i < 500 && activity.downloadRunning.get(); i++) {
            Thread.sleep(10);
        }
        return lastScript();
    }

    @Test
    public void verifiedUpdateStartsTheInstaller() throws Exception {
        String script = installResult(sha256(APK));
        assertTrue(script, script.contains("'taiga:native-update-result',{detail:{\"success\":true}}"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void wrongChecksumDeletesTheDownload() throws Exception {
        String script = installResult(sha256("another file".getBytes(StandardCharsets.UTF_8)));
        assertTrue(script, script.contains("{\"success\":false,\"error\":\"Update checksum mismatch\"}"));
        assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
        // A null next activity shows that no installer intent was started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedRequests() throws Exception {
        String checksum = sha256(APK);
        // Each refusal is a returned string: a file name other than taiga.apk, a checksum that is
        // too short, or a host other than app.example.
        assertEquals("Invalid update file", appInfo.installUpdate("https://app.example/taiga.apk", checksum, "other.apk"));
        assertEquals("Invalid update checksum", appInfo.installUpdate("https://app.example/taiga.apk", "abc", "taiga.apk"));
        assertEquals("Untrusted update URL", appInfo.installUpdate("https://other.example/taiga.apk", checksum, "taiga.apk"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without install permission, the bridge answers permission_required and opens the
        // unknown-sources settings screen.
        assertEquals("permission_required", appInfo.installUpdate("https://app.example/taiga.apk", checksum, "taiga.apk"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        webView.loadUrl("https://other.example/");
        assertEquals("Untrusted application page", appInfo.installUpdate("https://app.example/taiga.apk", checksum, "taiga.apk"));
        // None of the refused calls left a download running.
        assertFalse(activity.downloadRunning.get());
    }

    @Test
    public void versionFromTheManifest() {
        assertEquals(1, appInfo.getVersionCode());
        assertEquals("1.0", appInfo.getVersionName());
    }
}
