package app.bridge;

import android.webkit.JavascriptInterface;

public final class PushStatusBridge {
    @JavascriptInterface
    public boolean pushAvailable() {
        // An IllegalStateException from b means push is unavailable.
        try {
            t2.f_2.b();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
