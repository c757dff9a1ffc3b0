// Stand-in for Firebase Messaging's token request: action 1, run on FirebaseMessaging.f, completes
// the completion source with this install's token, a random one made on the first request.
package o3;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import s2.i_2;

public final class n_2 implements Runnable {
    public final int action;
    public final FirebaseMessaging messaging;
    public final i_2 completion;

    public n_2(FirebaseMessaging messaging, i_2 completion, int action) {
        this.action = action;
        this.messaging = messaging;
        this.completion = completion;
    }

    @Override
    public void run() {
        if (this.messaging.token == null) {
            this.messaging.token = UUID.randomUUID().toString();
        }
        this.completion.setResult(this.messaging.token);
    }
}
