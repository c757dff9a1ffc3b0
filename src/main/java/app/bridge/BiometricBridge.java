/*
 * Lets page script request biometric authentication under a request id. An id that is not 8 to 80
 * letters, digits, underscores or hyphens is ignored silently.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import online.galvevia.app.MainActivity;

public final class BiometricBridge {
    public final MainActivity activity;

    public BiometricBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void authenticate(String requestId) {
        if (requestId != null && requestId.matches("[A-Za-z0-9_-]{8,80}")) {
            UiTask task = new UiTask(10, this, requestId);
            this.activity.runOnUiThread(task);
        }
    }
}
