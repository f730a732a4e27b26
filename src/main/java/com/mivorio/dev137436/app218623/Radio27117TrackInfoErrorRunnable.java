/*
 * Failure path of a track info request. It holds only the radio, and unlike the fallback and load
 * paths it never shows dialog 2 or writes the trackInfo fields.
 */
package com.mivorio.dev137436.app218623;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Radio27117TrackInfoErrorRunnable implements Runnable {

	final Radio27117 radio;

	Radio27117TrackInfoErrorRunnable (Radio27117 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
