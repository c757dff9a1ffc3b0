package app.bridge;

import online.galvevia.app.MainActivity;

/**
 * Reports the outcome for payload: s sends false, t sends true.
 */
public final class BiometricCallback extends t2.b_2 {
    public final MainActivity activity;
    public final String payload;

    public BiometricCallback(MainActivity activity, String payload) {
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void s() {
        this.activity.sendRequestResult(this.payload, false);
    }

    @Override
    public final void t() {
        this.activity.sendRequestResult(this.payload, true);
    }
}
