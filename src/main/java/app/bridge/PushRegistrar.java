/*
 * A Runnable for push setup, chosen by action: 0 registers for a token, and any other value asks
 * for the notification permission with request code 641. When no Firebase app exists, registration
 * reports a null token to the page. On API 33+ without the permission, it asks for the permission
 * first. Otherwise it makes sure the notification channel exists and starts an asynchronous token
 * fetch whose result goes to PushTokenListener.
 */
package app.bridge;

import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import online.galvevia.app.MainActivity;

public final class PushRegistrar implements Runnable {
    public final int action;
    public final PushBridge bridge;

    public PushRegistrar(PushBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                MainActivity activity = this.bridge.activity;
                if (!this.bridge.pushAvailable()) {
                    // Tell the page that no token will come.
                    activity.runOnUiThread(new WebEventRunnable(activity, null, 2));
                } else {
                    int sdk = Build.VERSION.SDK_INT;
                    // When the permission is missing, this run only asks for it and does not fetch
                    // a token.
                    if (sdk >= 33 && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        this.bridge.requestPermission();
                    } else {
                        if (sdk >= 26) {
                            // Notification channels exist only from API 26 onward; creating a
                            // channel with an existing id does not add a second one.
                            activity.getSystemService(NotificationManager.class).createNotificationChannel(PushChannel.create());
                        }
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new PushTokenListener(this.bridge));
                    }
                }
                return;
            }
            default:
                // The request code 641 lets the activity's permission result handling tell this
                // request apart from the camera and microphone code 642.
                ActivityCompat.requestPermissions(this.bridge.activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 641);
                return;
        }
    }
}
