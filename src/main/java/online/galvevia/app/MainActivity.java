/*
 * Hosts the Capacitor web app. onCreate registers two media plugins, attaches four JavaScript
 * bridge objects and a WebChromeClient to the bridge WebView, and on API 31+ follows audio mode
 * changes. The bridges call back into the activity for page events, the update URL check, the
 * foreground state and downloadRunning. Permission answers arrive through
 * onRequestPermissionsResult: 641 continues push registration or reports no token, 642 settles the
 * page's stored camera or microphone request, and any other code goes on to Capacitor.
 */
package online.galvevia.app;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import app.bridge.AppInfoBridge;
import app.bridge.AudioModeListener;
import app.bridge.BiometricBridge;
import app.bridge.PushBridge;
import app.bridge.PushChannel;
import app.bridge.PushRegistrar;
import app.bridge.PushStatusBridge;
import app.bridge.WebEventRunnable;
import app.bridge.WebPermissionHandler;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {
    /**
     * Set while an update download runs.
     */
    public final AtomicBoolean downloadRunning = new AtomicBoolean(false);
    /**
     * The page's camera or microphone request that waits for the answer to request code 642.
     */
    public PermissionRequest pendingRequest;
    public boolean awaitingPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, where BridgeActivity builds the bridge, so
        // both become part of it; MainActivityTest checks that they can be found.
        registerPlugin(MediaLibraryPlugin.class);
        registerPlugin(MediaSavePlugin.class);
        super.onCreate(savedInstanceState);
        // The application context is stored rather than this activity, so the static field keeps
        // no activity alive.
        PushChannel.context = getApplicationContext();
        WebView webView = getBridge().getWebView();
        webView.addJavascriptInterface(new AppInfoBridge(this), "AppInfo");
        webView.addJavascriptInterface(new BiometricBridge(this), "Biometric");
        webView.addJavascriptInterface(new PushBridge(this), "Push");
        webView.addJavascriptInterface(new PushStatusBridge(), "PushStatus");
        webView.setWebChromeClient(new WebPermissionHandler(this, getBridge()));
        // addOnModeChangedListener exists only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            getSystemService(AudioManager.class).addOnModeChangedListener(getMainExecutor(), new AudioModeListener(this));
        }
    }

    public static boolean isHttpsHost(Uri uri, String host) {
        return "https".equals(uri.getScheme()) && host.equals(uri.getHost());
    }

    public static void validateUpdateUrl(URL url) {
        if (!isHttpsHost(Uri.parse(url.toString()), "app.example")) {
            throw new SecurityException("Untrusted update URL");
        }
    }

    public boolean isAppActive() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Sends the biometric outcome for requestId to the page.
     */
    public void sendRequestResult(String requestId, boolean success) {
        runOnUiThread(new WebEventRunnable(this, new JSObject().put("requestId", requestId).put("success", success).toString(), 0));
    }

    /**
     * While a call is on, the volume keys set the call volume.
     */
    public void onAudioModeChanged(int mode) {
        boolean call = mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL;
        setVolumeControlStream(call ? AudioManager.STREAM_VOICE_CALL : AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * 641 answers the notification permission, 642 the page's camera or microphone request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is cancelled, counts as refused; otherwise
        // every entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == 641) {
            if (granted) {
                new PushRegistrar(new PushBridge(this), 0).run();
            } else {
                // Runs inline because this callback already arrives on the UI thread; the null
                // token tells the page that none came.
                new WebEventRunnable(this, null, 2).run();
            }
        } else if (requestCode == 642) {
            this.awaitingPermission = false;
            // The pending request is cleared before it is answered, so a second answer for 642
            // finds nothing to grant or deny.
            PermissionRequest request = this.pendingRequest;
            this.pendingRequest = null;
            if (request != null && granted) {
                request.grant(request.getResources());
            } else if (request != null) {
                request.deny();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
