/*
 * Decides WebView camera and microphone requests for the Capacitor bridge. A request is granted at
 * once when every resource maps to an Android permission already held. Otherwise the request is
 * parked in the activity's pendingRequest, awaitingPermission is set, and the missing permissions
 * are requested under code 642. Only one request can be parked, so any overlapping request is
 * denied.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;

import online.galvevia.app.MainActivity;

public final class WebPermissionHandler extends BridgeWebChromeClient {
    public final MainActivity activity;

    public WebPermissionHandler(MainActivity activity, Bridge bridge) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Denied outright when the app is not active or focused, a request is already parked,
        // awaitingPermission is set, the origin is not HTTPS on the expected host, or no resources
        // are asked for.
        if (!this.activity.isAppActive() || !this.activity.hasWindowFocus() || this.activity.pendingRequest != null || this.activity.awaitingPermission || !MainActivity.isHttpsHost(request.getOrigin(), "localhost") || request.getResources().length == 0) {
            request.deny();
            return;
        }
        ArrayList<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            // Only video and audio capture map to Android permissions; any other resource denies
            // the whole request, even when it is mixed with camera or microphone.
            String permission = "android.webkit.resource.VIDEO_CAPTURE".equals(resource) ? "android.permission.CAMERA" : "android.webkit.resource.AUDIO_CAPTURE".equals(resource) ? "android.permission.RECORD_AUDIO" : null;
            if (permission == null) {
                request.deny();
                return;
            } else if (this.activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }
        // Every needed permission is already held, so all requested resources are granted; for
        // example, a camera-only request with CAMERA granted.
        if (permissions.isEmpty()) {
            request.grant(request.getResources());
            return;
        }
        this.activity.pendingRequest = request;
        this.activity.awaitingPermission = true;
        try {
            this.activity.requestPermissions(permissions.toArray(new String[0]), 642);
        } catch (RuntimeException e) {
            this.activity.awaitingPermission = false;
            PermissionRequest pendingRequest = this.activity.pendingRequest;
            if (pendingRequest != null) {
                this.activity.pendingRequest = null;
                pendingRequest.deny();
            }
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Clears the parked request only if it is the one being cancelled; awaitingPermission is
        // left as it is.
        if (this.activity.pendingRequest == request) {
            this.activity.pendingRequest = null;
        }
    }
}
