package com.capacitorjs.plugins.pushnotifications;

import app.bridge.PushBridge;
import app.bridge.WebEventRunnable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Action 15: hands the push token, or null when none came, to the page.
 */
public final class b_2 implements OnCompleteListener<String> {
    public final int action;
    public final PushBridge bridge;

    public b_2(int action, PushBridge bridge) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void onComplete(Task<String> task) {
        this.bridge.activity.runOnUiThread(new WebEventRunnable(this.bridge.activity, task.getResult(), 2));
    }
}
