/*
 * Requests music-stream focus on the service's behalf and listens for changes. On any loss it
 * marks the service as unfocused and pauses it without leaving the foreground.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds the service's audio focus; when another app takes it, the service pauses.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(int durationHint) {
        // True only when focus is granted at once; any other answer leaves the caller without
        // focus.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Negative values are the loss kinds, including transient and can-duck losses, so all of
        // them pause. Gaining focus again does not resume playback.
        if (focusChange < 0) {
            service.focusState = AudioService.FocusState.NO_FOCUS;
            service.pauseIfPlaying();
        }
    }
}
