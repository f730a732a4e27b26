/*
 * Builds track info from the AudioItem alone. The item gives the title and description, and
 * everything else is blanked before the view is refreshed and showingTrackInfo is set.
 */
package com.mivorio.dev137436.app218623;

/**
 * Gives the same result as the null track info path: dialog 3 removed, fields cleared, dialog 2
 * shown.
 */
final class Radio11730TrackInfoFallbackRunnable implements Runnable {

	final Radio11730	radio;
	final AudioItem		item;

	Radio11730TrackInfoFallbackRunnable (Radio11730 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);

		Radio11730.clearTrackInfo(radio);

		// Here prepareTrackInfoDialog runs before the fields are set. In the track info listener it runs
		// after them.
		Radio11730.prepareTrackInfoDialog(radio);

		radio.trackTitle	= item.title;

		// Empty strings, not null, are written, so these fields match what the load callback sets
		// for null track info.
		radio.trackArtist	= "";
		radio.trackYear	= "";
		radio.trackAlbum	= "";

		radio.trackShoutcast = "";

		radio.trackDescription = item.description;

		Radio11730.refreshTrackInfoView(radio);

		radio.showingTrackInfo = true;

		// Show the song info dialog.
		radio.showDialog(2);
	}
}
