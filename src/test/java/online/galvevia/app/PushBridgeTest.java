/*
 * Exercises the page-facing push bridge against a FirebaseMessaging whose getToken hands out one
 * token per install, made on the first request. Each test calls registerPush or ready, then
 * collects the result with tokenScript and compares it with the dispatch script that tokenEvent
 * builds. Setup loads a page on app.example and makes sure a default FirebaseApp exists, because
 * FirebaseMessaging.getInstance looks that app up. Tests that expect a real token grant
 * POST_NOTIFICATIONS first. The others cover a refused permission, another host and a deleted app.
 */
package online.galvevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import app.bridge.PushBridge;
import app.bridge.PushStatusBridge;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PushBridgeTest extends AppTest {
    private PushBridge push;

    @Before
    public void openTrustedPage() {
        webView.loadUrl("https://app.example/");
        push = jsInterface("Push");
        // What a project's google-services values give the app.
        if (FirebaseApp.getApps(activity).isEmpty()) {
            FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("test").build());
        }
    }

    /** Waits for the token requests queued so far, then for what they posted to the UI thread. */
    private String tokenScript() throws InterruptedException {
        lastScript();
        // When push is unavailable, as after the app is deleted, the wait is skipped:
        // FirebaseMessaging.getInstance would find no default app to look up.
        if (push.pushAvailable()) {
            CountDownLatch done = new CountDownLatch(1);
            // initExecutor is single-threaded, so this countDown runs only after every getToken
            // task queued before it has set its result.
            FirebaseMessaging.getInstance().initExecutor.execute(done::countDown);
            done.await();
        }
        return lastScript();
    }

    /**
     * Builds the exact script the page should receive: the token JSON-quoted, or the literal null
     * when there is none; for a token abc the detail is "abc" with its quotes.
     */
    private static String tokenEvent(String token) {
        return "window.dispatchEvent(new CustomEvent('tai:native-token',{detail:"
                + (token == null ? "null" : JSONObject.quote(token)) + "}))";
    }

    @Test
    public void grantedRegistrationSendsTheToken() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push.registerPush();
        String script = tokenScript();
        // The token is read only after tokenScript, by which point the executor has already
        // created it.
        String token = FirebaseMessaging.getInstance().token;
        assertNotNull(token);
        assertEquals(tokenEvent(token), script);
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("push"));
        // The page's ready call registers again and gets the same token.
        webView.evaluateJavascript("", null);
        // A second request finds the stored token, so the page receives the identical event again.
        push.ready("0f8fad5b-d9cb-4980-b3d6-6b8ed4b4ba6f");
        assertEquals(tokenEvent(token), tokenScript());
    }

    @Test
    public void otherHostGetsNoToken() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After this navigation the page is no longer on app.example; String.valueOf turns a null
        // result into "null" so contains cannot throw.
        webView.loadUrl("https://other.example/");
        push.registerPush();
        assertFalse(String.valueOf(tokenScript()).contains("native-token"));
    }

    @Test
    public void withoutFirebasePushIsUnavailable() throws Exception {
        // With the default app deleted, both bridges report push as unavailable, and registering
        // answers the page with a null token.
        FirebaseApp.getInstance().delete();
        assertFalse(push.pushAvailable());
        assertFalse(((PushStatusBridge) jsInterface("PushStatus")).pushAvailable());
        push.registerPush();
        assertEquals(tokenEvent(null), tokenScript());
    }

    @Test
    public void registrationAsksForThePermission() throws Exception {
        // With no permission granted, registering asks for POST_NOTIFICATIONS under request code
        // 641 instead of fetching a token.
        push.registerPush();
        lastScript();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(641, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // A denied result answers the page with a null token.
        activity.onRequestPermissionsResult(641, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(tokenEvent(null), tokenScript());
        // The permission is granted on the application before the granted result is delivered, so
        // the app's permission state matches the result it is given.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(641, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        String script = tokenScript();
        assertEquals(tokenEvent(FirebaseMessaging.getInstance().token), script);
    }
}
