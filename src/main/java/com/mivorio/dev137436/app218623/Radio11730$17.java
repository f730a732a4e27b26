package com.mivorio.dev137436.app218623;

/**
 * Gives the same result as the null track info path: dialog 3 removed, fields cleared, dialog 2
 * shown.
 */
final class Radio11730$17 implements Runnable {

	final Radio11730	radio;
	final AudioItem		item;

	Radio11730$17 (Radio11730 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);

		Radio11730.access$4900(radio);

		// Here access$5100 runs before the fields are set. In the track info listener it runs
		// after them.
		Radio11730.access$5100(radio);

		radio.trackTitle	= item.title;

		radio.trackArtist	= "";
		radio.trackYear	= "";
		radio.trackAlbum	= "";

		radio.trackShoutcast = "";

		radio.trackDescription = item.description;

		Radio11730.access$4700(radio);

		radio.showingTrackInfo = true;

		// Show the song info dialog.
		radio.showDialog(2);
	}
}
