package app.bridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import online.galvevia.app.R;

/**
 * The app's notification channel for push messages; MainActivity sets the context.
 */
public final class PushChannel {
    public static Context context;

    public static NotificationChannel create() {
        return new NotificationChannel("push", context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
    }
}
