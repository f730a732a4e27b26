package com.mivorio.dev137436.app218623;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track details.
 */
final class Radio27119$18 implements Runnable {

    /*
     * Implemented Methods
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast toast = Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    final Radio27119 radio;

    Radio27119$18(Radio27119 radio2) {

        this.radio = radio2;
    }
}
