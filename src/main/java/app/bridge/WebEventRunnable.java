/*
 * Delivers native results to page script as window CustomEvents on the Capacitor WebView. Action 0
 * carries biometric results, 1 carries update results, and any other value carries a push token.
 * It is meant to run on the UI thread, since it calls evaluateJavascript.
 */
package app.bridge;

import android.net.Uri;

import online.galvevia.app.MainActivity;

import org.json.JSONObject;

public final class WebEventRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String payload;

    public WebEventRunnable(MainActivity activity, String payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // payload is inserted verbatim as the detail expression, so the caller must pass
                // ready JavaScript text such as a JSON object.
                activity.getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent('taiga:biometric-result',{detail:"
                        + payload + "}));", null);
                return;
            case 1:
                activity.getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent('taiga:native-update-result',{detail:"
                        + payload + "}));", null);
                return;
            default:
                // The page URL is read at delivery time, so the page loaded at that moment decides
                // whether the event fires; a null URL drops it.
                String url = activity.getBridge().getWebView().getUrl();
                // The token is only handed to the trusted host.
                if (url != null && MainActivity.isHttpsHost(Uri.parse(url), "app.example")) {
                    // JSONObject.quote turns the token into an escaped string literal, and a null
                    // token becomes the literal null.
                    activity.getBridge().getWebView().evaluateJavascript(new StringBuilder("window.dispatchEvent(new CustomEvent('tai:native-token',{detail:")
                            .append(payload == null ? "null" : JSONObject.quote(payload)).append("}))").toString(), null);
                }
                return;
        }
    }
}
