/*
 * Forwards each audio mode change reported by AudioManager to the activity's onAudioModeChanged,
 * unchanged.
 */
package app.bridge;

import android.media.AudioManager;

import online.galvevia.app.MainActivity;

public final class AudioModeListener implements AudioManager.OnModeChangedListener {
    public final MainActivity activity;

    public AudioModeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onModeChanged(int mode) {
        this.activity.onAudioModeChanged(mode);
    }
}
