/*
 * Tests the two media plugins through Capacitor's message path. A content provider under the media
 * authority serves an in-memory file table and one PNG thumbnail; against it, the tests check
 * getRecent's paging, item fields, filtering and refused permission. saveFile goes through the
 * document picker: a local https server supplies the bytes and records each request, and the
 * content resolver captures what is written. Bad ids, a 404 and a dismissed picker each give their
 * expected answers.
 */
package online.galvevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Files.FileColumns;

import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics mode lets Robolectric encode and decode real image data such as the PNG
 * thumbnail.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPluginsTest extends AppTest {
    /** Stands in for Android's media store: a table of images and videos, and thumbnails to open. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * create(null) opens an in-memory database that lasts as long as the provider.
         */
        final SQLiteDatabase files = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            files.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _display_name TEXT,"
                    + " mime_type TEXT, _size INTEGER, date_modified INTEGER, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored, so every collection URI queries the one files table with the
            // caller's projection, selection and sort order.
            return files.query("files", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
            // Every thumbnail request returns the PNG the test writes into the cache folder; that
            // file must exist first, or open throws FileNotFoundException.
            File thumbnail = new File(getContext().getCacheDir(), "thumbnail.png");
            return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumbnail.length());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static final byte[] MEDIA = "the clip".getBytes(StandardCharsets.UTF_8);
    private final List<String> requests = new ArrayList<>();

    /** The data of the plugin's last answer to the page, or its error message. */
    private JSONObject answer() throws Exception {
        String script = lastScript();
        // The answer is the JSON between the first { and the last } of the script; success selects
        // its data, otherwise its error object.
        JSONObject answer = new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
        return answer.getBoolean("success") ? answer.getJSONObject("data") : answer.getJSONObject("error");
    }

    @Test
    public void recentMediaComesInPages() throws Exception {
        // Granting both read permissions up front lets getRecent query without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(activity.getCacheDir(), "thumbnail.png"));
        SQLiteDatabase files = Robolectric.setupContentProvider(MediaStoreProvider.class, "media").files;
        // The fifty rows alternate types: even ids are mp4 videos and odd ids are jpeg images,
        // with size 1000 + id, date_modified id and date_added id / 2. Row 50 is therefore a video
        // of 1050 bytes.
        for (int id = 1; id <= 50; id++) {
            boolean video = id % 2 == 0;
            files.execSQL("INSERT INTO files VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {id,
                    video ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_IMAGE, "item" + id,
                    video ? "video/mp4" : "image/jpeg", 1000 + id, id, id / 2});
        }
        // A text file with the largest date_added must not appear among the items.
        files.execSQL("INSERT INTO files VALUES (51, ?, 'notes.txt', 'text/plain', 5, 1, 99)", new Object[] {FileColumns.MEDIA_TYPE_NONE});
        callPlugin(MediaLibraryPlugin.class, "getRecent", "{}");
        JSONObject page = answer();
        JSONArray items = page.getJSONArray("items");
        // A full first page holds 48 of the 50 media rows, so 48 is the next offset and more
        // remain.
        assertEquals(48, items.length());
        assertTrue(page.getBoolean("hasMore"));
        assertEquals(48, page.getInt("nextOffset"));
        JSONObject first = items.getJSONObject(0);
        // Newest first: row 50 comes back as a video URI and row 49 as an image URI.
        assertEquals("content://media/external/video/media/50", first.getString("uri"));
        assertTrue(first.getString("thumbnail").matches("file:///.*/media-thumbnails/50-50\\.jpg"));
        assertEquals("item50", first.getString("name"));
        assertEquals("video/mp4", first.getString("mimeType"));
        assertEquals(1050, first.getLong("size"));
        assertEquals(0, first.getInt("duration"));
        assertEquals("content://media/external/images/media/49", items.getJSONObject(1).getString("uri"));
        // The second page starts at offset 48 and holds the last two rows, ending with item1, the
        // oldest.
        callPlugin(MediaLibraryPlugin.class, "getRecent", "{\"offset\":48}");
        page = answer();
        assertEquals(2, page.getJSONArray("items").length());
        assertEquals("item1", page.getJSONArray("items").getJSONObject(1).getString("name"));
        assertFalse(page.getBoolean("hasMore"));
    }

    @Test
    public void refusedPermissionGivesTheEmptyPage() throws Exception {
        callPlugin(MediaLibraryPlugin.class, "getRecent", "{}");
        lastScript();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // new int[n] is all zeros, which equals PERMISSION_GRANTED, yet the answer says denied. So
        // the plugin's result follows the permissions the shadow application holds, and here it
        // holds none.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        JSONObject page = answer();
        assertTrue(page.getBoolean("denied"));
        assertEquals(0, page.getJSONArray("items").length());
    }

    /** Calls saveFile and answers the document picker with destination, or dismisses it when null. */
    private JSONObject save(String options, Uri destination) throws Exception {
        callPlugin(MediaSavePlugin.class, "saveFile", options);
        lastScript();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // A null destination dismisses the picker with RESULT_CANCELED.
        shadowOf(activity).receiveResult(picker.intent, destination == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(destination));
        return answer();
    }

    @Test
    public void savedMediaLandsInTheDestination() throws Exception {
        HttpsServer server = serve(200, MEDIA, requests);
        try {
            Uri destination = Uri.parse("content://documents/clip");
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            shadowOf(activity.getContentResolver()).registerOutputStream(destination, saved);
            assertTrue(save("{\"fileId\":\"clip-1.mp4\",\"token\":\"secret\",\"fileName\":\"clip.mp4\"}", destination).getBoolean("saved"));
            assertArrayEquals(MEDIA, saved.toByteArray());
            // The plugin fetches from the media download path with attachment disposition and
            // sends the token as a Bearer header.
            assertEquals(List.of("/api/v1/media/download/clip-1.mp4?disposition=attachment Bearer secret"), requests);
            // Without a token, the picker is dismissed and the answer reports cancelled.
            assertTrue(save("{\"fileId\":\"clip-1.mp4\"}", null).getBoolean("cancelled"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedSavesAreRejected() throws Exception {
        // An id containing ../ is answered with an error right after the call, before any picker.
        callPlugin(MediaSavePlugin.class, "saveFile", "{\"fileId\":\"../clip\"}");
        assertEquals("Invalid media request", answer().getString("message"));
        HttpsServer server = serve(404, MEDIA, requests);
        try {
            // A 404 from the server, after a destination is chosen, ends as Unable to save media.
            assertEquals("Unable to save media", save("{\"fileId\":\"clip-2\"}", Uri.parse("content://documents/clip")).getString("message"));
        } finally {
            server.stop(0);
        }
    }
}
