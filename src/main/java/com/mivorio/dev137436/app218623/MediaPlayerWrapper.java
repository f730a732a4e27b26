/*
 * A MediaPlayer that carries a seekable flag fixed at construction, which the service can query
 * before it seeks.
 */
package com.mivorio.dev137436.app218623;

import android.media.MediaPlayer;

/**
 * The service's player; tells which operations its source allows (a live stream cannot seek).
 */
public class MediaPlayerWrapper extends MediaPlayer {
    enum Operation { SEEK_TO }

    private final boolean seekable;

    MediaPlayerWrapper(boolean seekable) {
        this.seekable = seekable;
    }

    boolean supports(Operation operation) {
        // Every operation gets the same flag as its answer; SEEK_TO is the only operation defined.
        return seekable;
    }
}
