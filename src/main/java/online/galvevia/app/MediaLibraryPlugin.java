/*
 * Serves a paged list of recent images and videos from the device media store to the web layer.
 * getRecent checks read access first and, if it is missing, asks for the permission set that fits
 * the OS level; the mediaPermission callback then either runs the query or resolves an empty,
 * denied result. The query runs on the bridge executor, writes JPEG thumbnails into a cache folder
 * that it also prunes, and returns up to 48 rows plus the offset to send back for the next page.
 */
package online.galvevia.app;

import android.Manifest;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "TaigaMediaLibrary", permissions = {
    @Permission(alias = "images", strings = { Manifest.permission.READ_MEDIA_IMAGES }),
    @Permission(alias = "videos", strings = { Manifest.permission.READ_MEDIA_VIDEO }),
    @Permission(alias = "selected", strings = { Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }),
    @Permission(alias = "legacy", strings = { Manifest.permission.READ_EXTERNAL_STORAGE })
})
public class MediaLibraryPlugin extends Plugin {
  @PluginMethod
  public void getRecent(final PluginCall call) {
    if (canRead()) {
      query(call);
      return;
    }
    // API 34 adds the partial-access permission, 33 splits media reads into images and videos, and
    // earlier levels use the single storage permission; canRead checks the same grouping.
    final String[] aliases = Build.VERSION.SDK_INT >= 34
      ? new String[] { "images", "videos", "selected" }
      : Build.VERSION.SDK_INT >= 33
        ? new String[] { "images", "videos" }
        : new String[] { "legacy" };
    requestPermissionForAliases(aliases, call, "mediaPermission");
  }

  @PermissionCallback
  private void mediaPermission(final PluginCall call) {
    if (canRead()) {
      query(call);
      return;
    }
    // Denial resolves instead of rejecting, so the caller gets an empty page with denied set and
    // no nextOffset.
    final JSObject payload = new JSObject();
    payload.put("items", new JSArray());
    payload.put("hasMore", false);
    payload.put("denied", true);
    call.resolve(payload);
  }

  private void query(final PluginCall call) {
    // Clamps the offset into 0..10000, so -5 becomes 0 and 20000 becomes 10000; the work then
    // moves to the bridge executor so media and file I/O stay off the calling thread.
    final int requestedOffset = Math.max(0, Math.min(10_000, call.getInt("offset", 0)));
    getBridge().execute(() -> runQuery(requestedOffset, call));
  }

  private void runQuery(int offset, final PluginCall call) {
    final JSArray rows = new JSArray();
    boolean hasMore = false;
    try {
      final File thumbDir = new File(getContext().getCacheDir(), "media-thumbnails");
      if (!thumbDir.exists() && !thumbDir.mkdirs()) throw new Exception("Thumbnail cache unavailable");
      // Drop cached thumbnails older than one day.
      final File[] old = thumbDir.listFiles();
      if (old != null) {
        // 86,400,000 ms is 24 hours; entries last modified before that are deleted on every page
        // load, and failed deletes are ignored.
        final long cutoff = System.currentTimeMillis() - 86_400_000L;
        for (File item : old) if (item.lastModified() < cutoff) item.delete();
      }

      final String[] columns = {
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_MODIFIED
      };
      final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)";
      final String[] args = {
        String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
        String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
      };
      // Newest additions come first, and the id breaks ties so rows with equal dates keep the same
      // order between pages.
      try (Cursor cursor = getContext().getContentResolver().query(
        MediaStore.Files.getContentUri("external"), columns, selection, args,
        MediaStore.Files.FileColumns.DATE_ADDED + " DESC, " + MediaStore.Files.FileColumns._ID + " DESC"
      )) {
        // An offset at or past the end makes moveToPosition fail, giving an empty page with
        // hasMore false and nextOffset equal to the requested offset.
        if (cursor != null && cursor.moveToPosition(offset)) {
          do {
            // A page holds 48 rows; finding a 49th candidate sets hasMore and stops before offset
            // moves, so with offset 0 and no skipped items nextOffset becomes 48 and points at
            // that candidate.
            if (rows.length() >= 48) {
              hasMore = true;
              break;
            }

            // Advanced before the thumbnail step, so rows skipped below still count toward
            // nextOffset and are not retried on the next page.
            offset = cursor.getPosition() + 1;
            final long id = cursor.getLong(0);
            final boolean video = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            final Uri base = video
              ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
              : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final Uri item = ContentUris.withAppendedId(base, id);
            // Keying the file by id and modification time gives an edited item a fresh thumbnail
            // while the stale one ages out through the daily prune.
            final File thumbFile = new File(thumbDir, id + "-" + cursor.getLong(5) + ".jpg");
            if (!thumbFile.exists()) {
              // Items whose thumbnail cannot be created are left out.
              Bitmap thumb = null;
              try {
                // API 29 and later use loadThumbnail at up to 256x256; older levels fall back to
                // the MINI_KIND thumbnail of the matching image or video table.
                if (Build.VERSION.SDK_INT >= 29) {
                  thumb = getContext().getContentResolver().loadThumbnail(item, new Size(256, 256), null);
                } else {
                  thumb = video
                    ? MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                    : MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
                if (thumb == null) continue;
                try (FileOutputStream output = new FileOutputStream(thumbFile)) {
                  thumb.compress(Bitmap.CompressFormat.JPEG, 78, output);
                }
              } catch (Exception thumbError) {
                continue;
              } finally {
                // Also runs on the skip paths, so the bitmap is recycled whether its JPEG was
                // written or the item was dropped.
                if (thumb != null) thumb.recycle();
              }
            }

            final JSObject row = new JSObject();
            row.put("id", String.valueOf(id));
            row.put("uri", item.toString());
            row.put("thumbnail", Uri.fromFile(thumbFile).toString());
            row.put("name", cursor.getString(2));
            row.put("mimeType", cursor.getString(3));
            row.put("size", cursor.getLong(4));
            row.put("duration", 0);
            rows.put(row);

          } while (cursor.moveToNext());
        }
      }
    } catch (Exception error) {
      // Any failure outside the per-item thumbnail handling, such as an unusable cache folder,
      // rejects the whole call.
      call.reject("Unable to open media library", null, error);
      return;
    }
    final JSObject payload = new JSObject();
    payload.put("items", rows);
    payload.put("hasMore", hasMore);
    payload.put("nextOffset", offset);
    call.resolve(payload);
  }

  // On API 33 and later any one granted media alias is enough, so partial user-selected access on
  // 34+ still allows the query.
  private boolean canRead() {
    if (Build.VERSION.SDK_INT < 33) {
      return getPermissionState("legacy") == PermissionState.GRANTED;
    }
    return getPermissionState("images") == PermissionState.GRANTED
      || getPermissionState("videos") == PermissionState.GRANTED
      || (Build.VERSION.SDK_INT >= 34 && getPermissionState("selected") == PermissionState.GRANTED);
  }
}
