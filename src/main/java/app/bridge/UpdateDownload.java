/*
 * Runs off the UI thread to fetch an update package over HTTP into the cache folder as update.apk,
 * hashing each chunk as it is written. When the SHA-256 matches the expected checksum, it builds a
 * FileProvider install intent and posts it to the UI thread through UiTask; a failure at any step
 * deletes the file. In every case the finally block posts a JSON result, success plus an error
 * message on failure, to the page and then clears the activity's downloadRunning flag.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import online.galvevia.app.MainActivity;

/**
 * The update download thread: fetches the APK into the cache folder, checks its SHA-256
 * and hands it to the package installer; the page gets the outcome as the update-result event.
 */
public final class UpdateDownload implements Runnable {
    public final AppInfoBridge bridge;
    public final URL url;
    public final String checksum;

    public UpdateDownload(AppInfoBridge bridge, URL url, String checksum) {
        this.bridge = bridge;
        this.url = url;
        this.checksum = checksum;
    }

    @Override
    public final void run() {
        MainActivity activity = this.bridge.activity;
        File file = new File(activity.getCacheDir(), "update.apk");
        JSObject result = new JSObject();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) this.url.openConnection();
            // Redirects are not followed, so a 3xx answer reaches the status check below and fails
            // instead of fetching from another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new Exception("Update download failed: HTTP " + status);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65_536];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            }
            // BigInteger with signum 1 keeps the digest positive, and %064x pads it to 64 hex
            // digits, so a hash whose first byte is 00 still gives 64 characters. The comparison
            // ignores case, so an upper-case checksum like the one the tests send still matches.
            if (!String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(this.checksum)) {
                throw new SecurityException("Update checksum mismatch");
            }
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.runOnUiThread(new UiTask(11, this.bridge, install));
            result.put("success", true);
        } catch (Exception e) {
            file.delete();
            result.put("success", false).put("error", e.getMessage() != null ? e.getMessage() : "Update install failed");
        } finally {
            if (connection != null) connection.disconnect();
            activity.runOnUiThread(new WebEventRunnable(activity, result.toString(), 1));
            // The flag is cleared only after the result is posted, so a thread that waits for it
            // to drop finds the event already queued.
            activity.downloadRunning.set(false);
        }
    }
}
