/*
 * Failure path of a track info request. It holds only the owner, closes dialog 3 and shows the
 * unable_to_get_track_info message, leaving the trackInfo fields and showingTrackInfo untouched.
 */
package com.mivorio.dev137436.app218623;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track-info dialog.
 */
final class Radio27120TrackInfoErrorRunnable implements Runnable {

	final Radio27120 owner;
	
	Radio27120TrackInfoErrorRunnable(final Radio27120 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dismiss the loading dialog
		this.owner.removeDialog(3);
		// Popup Toast: unable to load track info
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
