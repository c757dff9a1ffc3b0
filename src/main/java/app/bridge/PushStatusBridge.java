/*
 * Reports push availability by whether the default FirebaseApp exists, whereas PushBridge accepts
 * any app.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import com.google.firebase.FirebaseApp;

public final class PushStatusBridge {
    @JavascriptInterface
    public boolean pushAvailable() {
        // An IllegalStateException from getInstance means push is unavailable.
        try {
            FirebaseApp.getInstance();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
