/*
 * Exposes app identity and an update starter to page script. The three getters read the installed
 * package's id and version from the package manager. installUpdate runs a page check on the UI
 * thread, then checks the file name, checksum, install permission and URL in that order, and
 * finally starts one background download guarded by the activity's downloadRunning flag.
 * installUpdate reports every failure as a returned message string instead of throwing into the
 * page.
 */
package app.bridge;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import online.galvevia.app.MainActivity;

public final class AppInfoBridge {
    public final MainActivity activity;

    public AppInfoBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getApplicationId() {
        return this.activity.getPackageName();
    }

    @JavascriptInterface
    public String getVersionName() {
        try {
            String versionName = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
            // versionName may be null, so an empty string is returned for that case and for any
            // lookup failure.
            return versionName == null ? "" : versionName;
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public int getVersionCode() {
        try {
            PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
            // From API 28 the 64-bit code is read; older releases only have the int field, which
            // is widened here.
            long longVersionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            // Clamps to the int range this bridge returns; a long code of 3000000000 becomes
            // 2147483647.
            if (longVersionCode > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            return (int) longVersionCode;
        } catch (Exception e) {
            // A failed package lookup reports 1 rather than throwing into page script.
            return 1;
        }
    }

    @JavascriptInterface
    public String installUpdate(String urlString, String checksum, String fileName) {
        try {
            // Ask the UI thread whether the current page may trigger an update.
            FutureTask<Boolean> futureTask = new FutureTask<>(new TrustedPageCheck(this.activity));
            this.activity.runOnUiThread(futureTask);
            // Waits at most five seconds; a timeout or a false result leaves through the catch as
            // an error string.
            if (!futureTask.get(5L, TimeUnit.SECONDS)) {
                throw new SecurityException("Untrusted application page");
            }
            // The accepted file name depends on the running package id: one id accepts one name,
            // and every other id accepts the other.
            String expectedFile = "online.galvevia.ai".equals(this.activity.getPackageName()) ? "taiga-ai.apk" : "taiga.apk";
            if (!expectedFile.equals(fileName)) {
                throw new IllegalArgumentException("Invalid update file");
            }
            // Requires exactly 64 hex digits in either case, and rejects null.
            if (checksum == null || !checksum.matches("(?i)^[a-f0-9]{64}$")) {
                throw new IllegalArgumentException("Invalid update checksum");
            }
            // From API 26 installing packages needs a per-app grant; without it, the settings
            // screen for this package is opened and the page must call again later.
            if (Build.VERSION.SDK_INT >= 26 && !this.activity.getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + this.activity.getPackageName()));
                this.activity.runOnUiThread(new UiTask(11, this, intent));
                return "permission_required";
            }
            // A malformed string throws MalformedURLException here, and its message becomes the
            // result.
            URL url = new URL(urlString);
            MainActivity.validateUpdateUrl(url);
            // compareAndSet claims the flag atomically, so two concurrent calls cannot both start
            // a download thread.
            if (this.activity.downloadRunning.compareAndSet(false, true)) {
                new Thread(new UpdateDownload(this, url, checksum)).start();
                return "started";
            }
            return "Update is already in progress";
        } catch (Exception e) {
            // Exceptions without a message, such as a bare timeout, fall back to a fixed text.
            return e.getMessage() != null ? e.getMessage() : "Update install failed";
        }
    }
}
