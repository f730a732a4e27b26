/*
 * Failure path of a track info request. It holds only the radio, and unlike the fallback and load
 * paths it never shows dialog 2 or writes the track fields.
 */
package com.mivorio.dev137436.app218623;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio11730TrackInfoErrorRunnable implements Runnable {

	final Radio11730 radio;

	Radio11730TrackInfoErrorRunnable (Radio11730 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
