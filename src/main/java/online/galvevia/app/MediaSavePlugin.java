/*
 * Downloads one media file over HTTPS and writes it to a location the user picks in the system
 * document creator. saveFile validates the request, claims the single-save flag and opens the
 * picker; saveDestination handles the picker result and hands the download to the bridge executor;
 * runSaveDestination streams the body under a size cap and deletes the document if anything fails.
 * The saving flag is cleared on every exit path, so only one save is in flight at a time.
 */
package online.galvevia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "TaigaMediaSave")
public class MediaSavePlugin extends Plugin {
  /**
   * 150 MiB, or 157,286,400 bytes, checked against both the declared length and the bytes actually
   * read.
   */
  private static final long MAX_BYTES = 150L * 1024L * 1024L;
  private final AtomicBoolean saving = new AtomicBoolean(false);

  @PluginMethod
  public void saveFile(final PluginCall call) {
    final String id = call.getString("fileId", "");
    final String token = call.getString("token", "");
    final String name = call.getString("fileName", "file");
    // Ids must be 1 to 160 characters from the allowed set; a token holding CR or LF is refused
    // because it is placed in an HTTP header line.
    if (!id.matches("[A-Za-z0-9._:-]{1,160}") || token.length() > 8192 || token.contains("\r") || token.contains("\n") || name.length() > 240) {
      call.reject("Invalid media request");
      return;
    }
    // Claims the flag atomically; a second call while a save is pending is rejected, not queued.
    if (!saving.compareAndSet(false, true)) {
      call.reject("A download is already open");
      return;
    }
    final Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    request.addCategory(Intent.CATEGORY_OPENABLE);
    request.setType("*/*");
    // Backslashes, slashes and control characters become underscores, so "a/b.txt" is offered as
    // "a_b.txt".
    request.putExtra(Intent.EXTRA_TITLE, name.replaceAll("[\\\\/\\p{Cntrl}]", "_"));
    try {
      startActivityForResult(call, request, "saveDestination");
    } catch (Exception error) {
      saving.set(false);
      call.reject("Unable to open save dialog", null, error);
    }
  }

  @ActivityCallback
  private void saveDestination(final PluginCall call, final ActivityResult result) {
    // A null call must still clear the flag, or every later save would stay blocked.
    if (call == null) {
      saving.set(false);
      return;
    }
    final Intent data = result.getData();
    final Uri destination = data == null ? null : data.getData();
    // Cancelling the picker or returning no URI resolves with cancelled set instead of rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || destination == null) {
      saving.set(false);
      final JSObject cancelled = new JSObject();
      cancelled.put("cancelled", true);
      call.resolve(cancelled);
      return;
    }
    getBridge().execute(() -> runSaveDestination(call, destination));
  }

  private void runSaveDestination(final PluginCall call, final Uri destination) {
    HttpURLConnection connection = null;
    boolean didSave = false;
    try {
      final String token = call.getString("token", "");
      // An empty token selects the public path and sends no Authorization header.
      final String scope = token.isEmpty() ? "public" : "download";
      final URL url = new URL("https://media.app.example/api/v1/media/"
        + scope + "/" + Uri.encode(call.getString("fileId", null)) + "?disposition=attachment");
      connection = (HttpURLConnection) url.openConnection();
      // Redirects are not followed, so any 3xx response fails the HTTP 200 check below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      // Asking for an uncompressed body keeps the byte count comparable with Content-Length.
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
      final int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) throw new Exception("Media download failed: HTTP " + status);
      // -1 means the server sent no length; then only the running total and the non-empty check
      // apply.
      final long expected = connection.getContentLengthLong();
      if (expected > MAX_BYTES) throw new Exception("Media is too large");
      long total = 0;
      try (InputStream input = connection.getInputStream();
           OutputStream output = getContext().getContentResolver().openOutputStream(destination, "wt")) {
        if (output == null) throw new Exception("Unable to write file");
        final byte[] buffer = new byte[65_536];
        int count;
        while ((count = input.read(buffer)) != -1) {
          total += count;
          if (total > MAX_BYTES) throw new Exception("Media is too large");
          output.write(buffer, 0, count);
        }
        // An empty body or a length mismatch counts as failure and leads to the delete in finally.
        if (total == 0 || (expected >= 0 && total != expected)) throw new Exception("Incomplete media download");
      }
      didSave = true;
      final JSObject saved = new JSObject();
      saved.put("saved", true);
      call.resolve(saved);
    } catch (Exception error) {
      call.reject("Unable to save media", null, error);
    } finally {
      if (connection != null) connection.disconnect();
      // Remove the partially written document when the download did not complete.
      if (!didSave) {
        try { DocumentsContract.deleteDocument(getContext().getContentResolver(), destination); }
        catch (Exception ignored) {}
      }
      // Cleared last, after cleanup, so a new save cannot start while the previous document is
      // still being removed.
      saving.set(false);
    }
  }
}
