/*
 * A sound-board variant of AudioService with its own intent action strings and empty position and
 * state callbacks. onStartCommand sends each start intent to the matching base operation. If a
 * sound is already playing, play seeks it back to 0 before the base play handles the intent.
 * refreshState asks for transient, duckable audio focus only when focus is not already held and a
 * focusHelper exists. When preparation completes, the state becomes Playing, the notification
 * shows the title with the playing label, and playback starts.
 */
package com.mivorio.dev137436.app218623;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    protected final void onPositionChanged(String source, long position) {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackRewound() {
    }

    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev137436.app218623.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app218623.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app218623.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app218623.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app218623.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final int getSourceType() {
        return 2;
    }

    @Override
    final void refreshState() {
        // focusState stays unchanged when focus is already held, no focusHelper exists, or the
        // request is refused. AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK asks for short focus during which
        // other audio may keep playing at lower volume.
        if (this.focusState == AudioService.FocusState.FOCUSED || this.focusHelper == null || !this.focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            return;
        }
        this.focusState = AudioService.FocusState.FOCUSED;
    }

    /** Restarts the current sound from the beginning when it is already playing. */
    @Override
    final void play(Intent intent) {
        // The SEEK_TO check keeps seekTo away from players that do not support it; the seek
        // happens before super.play sees the intent.
        if (this.playbackState == AudioService.PlaybackState.Playing && this.player != null && this.player.supports(MediaPlayerWrapper.Operation.SEEK_TO)) {
            this.player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set first, then the notification text is built, e.g. "Title (playing
        // label)", and then playback starts.
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of these strings, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218623.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev137436.app218623.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev137436.app218623.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev137436.app218623.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev137436.app218623.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app218623.soundboard.action.URL".equals(action)) {
                // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter here and are matched
                // only by these literals.
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app218623.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app218623.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // After the process is killed, the service is not recreated unless new intents arrive.
        return START_NOT_STICKY;
    }
}
