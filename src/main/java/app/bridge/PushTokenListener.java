package app.bridge;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Hands the push token, or null when none came, to the page.
 */
public final class PushTokenListener implements OnCompleteListener<String> {
    public final PushBridge bridge;

    public PushTokenListener(PushBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onComplete(Task<String> task) {
        this.bridge.activity.runOnUiThread(new WebEventRunnable(this.bridge.activity, task.getResult(), 2));
    }
}
