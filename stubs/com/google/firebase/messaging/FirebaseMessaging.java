// Stand-in for Firebase Cloud Messaging (it needs Google Play services and Google's servers): it
// hands out this install's token, made on the first request.
package com.google.firebase.messaging;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /** Runs the token requests, one at a time. */
    public final Executor f = Executors.newSingleThreadExecutor();
    /** This install's token; null until the first request. */
    public String token;

    /** The instance for the default app. */
    public static FirebaseMessaging c() {
        t2.f_2.b();
        return INSTANCE;
    }
}
