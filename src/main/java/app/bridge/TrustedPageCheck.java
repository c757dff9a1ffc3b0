package app.bridge;

import android.net.Uri;

import java.util.concurrent.Callable;

import online.galvevia.app.MainActivity;

/**
 * Runs on the UI thread; answers whether the WebView shows an https page of app.example.
 */
public final class TrustedPageCheck implements Callable<Boolean> {
    public final MainActivity activity;

    public TrustedPageCheck(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Boolean call() {
        String url = this.activity.getBridge().getWebView().getUrl();
        return url != null && MainActivity.isHttpsHost(Uri.parse(url), "app.example");
    }
}
