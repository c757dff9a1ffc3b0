/*
 * Carries one deferred UI-thread action chosen by an int code. Code 9 runs push registration. Code
 * 10 builds and shows a biometric prompt whose callback gets the request id. Any other code starts
 * argument as an activity intent; UpdateDownload posts code 11 this way to launch the installer.
 */
package app.bridge;

import android.content.Intent;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import online.galvevia.app.MainActivity;
import online.galvevia.app.R;

/**
 * Runs on the UI thread: action 9 registers for push once the page is ready, 10 shows the
 * biometric prompt for a request id, anything else starts an intent.
 */
public final class UiTask implements Runnable {
    public final int action;
    public final Object bridge;
    public final Object argument;

    public UiTask(int action, Object bridge, Object argument) {
        this.action = action;
        this.bridge = bridge;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // The bridge's type must fit the code: PushBridge for 9, BiometricBridge for 10 and
        // AppInfoBridge for the rest; a mismatch throws ClassCastException in that branch.
        switch (this.action) {
            case 9:
                new PushRegistrar((PushBridge) this.bridge, 0).run();
                return;
            case 10: {
                MainActivity activity = ((BiometricBridge) this.bridge).activity;
                BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(activity.getString(R.string.biometric_title))
                        .setNegativeButtonText(activity.getString(R.string.biometric_cancel))
                        .build();
                new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                        new BiometricCallback(activity, (String) this.argument)).authenticate(info);
                return;
            }
            default:
                ((AppInfoBridge) this.bridge).activity.startActivity((Intent) this.argument);
                return;
        }
    }
}
