/*
 * Turns BiometricPrompt callbacks into activity.sendRequestResult calls keyed by the request id
 * the callback was built with.
 */
package app.bridge;

import androidx.biometric.BiometricPrompt;

import online.galvevia.app.MainActivity;

/**
 * Reports the outcome for payload: an error sends false, success sends true.
 */
public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;
    public final String payload;

    public BiometricCallback(MainActivity activity, String payload) {
        this.activity = activity;
        this.payload = payload;
    }

    /**
     * A cancelled or locked-out prompt arrives here too, so it also reports false. Rejected
     * attempts that are not errors are not overridden and send nothing.
     */
    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        this.activity.sendRequestResult(this.payload, false);
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        this.activity.sendRequestResult(this.payload, true);
    }
}
