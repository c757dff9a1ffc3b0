/*
 * Page-facing push entry points. ready and requestPermission hand work to the UI thread.
 * registerPush queues a PushRegistrar with action 0, which checks availability and permission
 * before fetching a token. pushAvailable reports whether any FirebaseApp is initialized for this
 * context.
 */
package app.bridge;

import android.os.Build;
import android.webkit.JavascriptInterface;

import com.google.firebase.FirebaseApp;

import online.galvevia.app.MainActivity;

public final class PushBridge {
    public final MainActivity activity;

    public PushBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void ready(String id) {
        // Only 36-character strings of hex digits and hyphens pass, which is the length of a
        // hyphenated UUID; anything else is ignored.
        if (id != null && id.matches("[a-fA-F0-9-]{36}")) {
            UiTask task = new UiTask(9, this, id);
            this.activity.runOnUiThread(task);
        }
    }

    @JavascriptInterface
    public void registerPush() {
        PushRegistrar pushRegistrar = new PushRegistrar(this, 0);
        this.activity.runOnUiThread(pushRegistrar);
    }

    @JavascriptInterface
    public void requestPermission() {
        // Below API 33, posting notifications needs no runtime grant, so nothing is requested.
        if (Build.VERSION.SDK_INT >= 33) {
            PushRegistrar pushRegistrar = new PushRegistrar(this, 1);
            this.activity.runOnUiThread(pushRegistrar);
        }
    }

    @JavascriptInterface
    public boolean pushAvailable() {
        // Any Firebase app means push is available.
        return !FirebaseApp.getApps(this.activity).isEmpty();
    }
}
