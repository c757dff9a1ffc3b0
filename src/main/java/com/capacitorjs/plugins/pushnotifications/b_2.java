package com.capacitorjs.plugins.pushnotifications;

import app.bridge.PushBridge;
import app.bridge.WebEventRunnable;

import s2.OnCompleteListener;
import s2.Task;

/**
 * Action 15: hands the push token, or null when none came, to the page.
 */
public final class b_2 implements OnCompleteListener {
    public final int action;
    public final PushBridge bridge;

    public b_2(int action, PushBridge bridge) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void onComplete(Task task) {
        // A failed task has no result, so the page gets null.
        this.bridge.activity.runOnUiThread(new WebEventRunnable(this.bridge.activity, (String) task.getResult(), 2));
    }
}
