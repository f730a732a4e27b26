/*
 * Builds track info from the AudioItem alone. The item gives trackInfoTitle and
 * trackInfoDescription, and the other trackInfo fields are blanked before the view is refreshed
 * and showingTrackInfo is set.
 */
package com.mivorio.dev137436.app218623;

/**
 * Gives the same result as the null track info path: dialog 3 removed, fields cleared, dialog 2
 * shown.
 */
final class Radio27117TrackInfoFallbackRunnable implements Runnable {

	final Radio27117	radio;
	final AudioItem		item;

	Radio27117TrackInfoFallbackRunnable (Radio27117 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);

		Radio27117.clearTrackInfo(radio);

		// Here prepareTrackInfoDialog runs before the fields are set. In the track info listener
		// it runs after them.
		Radio27117.prepareTrackInfoDialog(radio);

		radio.trackInfoTitle	= item.title;

		// Empty strings, not null, are written, so these fields match what the load callback sets
		// when its track info is null.
		radio.trackInfoArtist	= "";
		radio.trackInfoYear	= "";
		radio.trackInfoAlbum	= "";

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		Radio27117.refreshTrackInfoView(radio);

		radio.showingTrackInfo = true;

		// Show the song info dialog.
		radio.showDialog(2);
	}
}
