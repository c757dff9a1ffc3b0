package online.galvevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class WebPermissionHandlerTest extends AppTest {
    private WebChromeClient chromeClient;

    /** A page's request that records the answer. */
    private static final class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        /**
         * granted stays null and denied stays false until the handler answers, so a test can tell
         * which answer was given.
         */
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Before
    public void focus() {
        controller.windowFocusChanged(true);
        // The client is read from the WebView, so it is the one the activity installed.
        chromeClient = shadowOf(webView).getWebChromeClient();
    }

    /**
     * Sends a camera request and asserts that the activity asked for CAMERA alone with code 642.
     * The request is left pending for the caller to resolve.
     */
    private Request askForCamera() {
        Request request = new Request("https://localhost", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chromeClient.onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(642, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        return request;
    }

    @Test
    public void grantedCameraGrantsTheRequest() {
        Request request = askForCamera();
        activity.onRequestPermissionsResult(642, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The page is granted exactly the resources it asked for.
        assertArrayEquals(request.resources, request.granted);
        // pendingRequest is cleared once the request is answered; while it is set, a further
        // request is denied.
        assertNull(activity.pendingRequest);
    }

    @Test
    public void refusedCameraDeniesTheRequest() {
        Request request = askForCamera();
        activity.onRequestPermissionsResult(642, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(request.denied);
        assertNull(request.granted);
    }

    @Test
    public void deniedAtOnce() {
        // RESOURCE_PROTECTED_MEDIA_ID is not a resource the handler asks for, and app.example is
        // not the accepted origin, so each request is denied straight away.
        Request otherResource = new Request("https://localhost", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        Request otherOrigin = new Request("https://app.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chromeClient.onPermissionRequest(otherResource);
        chromeClient.onPermissionRequest(otherOrigin);
        assertTrue(otherResource.denied && otherOrigin.denied);
        askForCamera();
        // askForCamera left the camera request pending, so this second request from the same
        // origin is denied at once.
        Request second = new Request("https://localhost", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chromeClient.onPermissionRequest(second);
        assertTrue(second.denied);
    }

    @Test
    public void callModeSetsTheVolumeStream() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Communication mode switches the volume keys to the voice-call stream; returning to
        // normal mode restores the default stream type.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        lastScript();
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        audio.setMode(AudioManager.MODE_NORMAL);
        lastScript();
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, activity.getVolumeControlStream());
    }
}
