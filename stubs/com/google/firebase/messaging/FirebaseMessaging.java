// Stand-in for Firebase Cloud Messaging (it needs Google Play services and Google's servers): it
// hands out this install's token, made on the first request.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /** Runs the token requests, one at a time. */
    public final Executor initExecutor = Executors.newSingleThreadExecutor();
    /** This install's token; null until the first request. */
    public String token;

    /** The instance for the default app. */
    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return INSTANCE;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> completion = new TaskCompletionSource<>();
        this.initExecutor.execute(() -> {
            if (this.token == null) {
                this.token = UUID.randomUUID().toString();
            }
            completion.setResult(this.token);
        });
        return completion.getTask();
    }
}
