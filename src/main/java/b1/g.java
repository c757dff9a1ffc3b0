package b1;

import android.net.Uri;

import java.util.concurrent.Callable;

import online.galvevia.app.MainActivity;

/**
 * Runs on the UI thread; action 1 answers whether the WebView shows an https page of app.example.
 */
public final class g implements Callable<Boolean> {
    public final int action;
    public final MainActivity activity;

    public g(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Boolean call() {
        String url = this.activity.getBridge().getWebView().getUrl();
        return url != null && MainActivity.isHttpsHost(Uri.parse(url), "app.example");
    }
}
