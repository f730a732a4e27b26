/*
 * Failure path of a track info request for this radio. It holds only the radio, closes dialog 3
 * and shows the unable_to_get_track_info message, leaving the trackInfo fields and
 * showingTrackInfo as they were.
 */
package com.mivorio.dev137436.app218623;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track details.
 */
final class Radio27119TrackInfoErrorRunnable implements Runnable {

    /*
     * Implemented Methods
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio27119 radio;

    Radio27119TrackInfoErrorRunnable(Radio27119 radio) {

        this.radio = radio;
    }
}
