package com.mivorio.dev137436.app218623;

/**
 * Fills the radio's song info fields from the track info and then shows dialog 2.
 */
final class Radio27117$16 implements TrackInfoListener {

	final Radio27117	radio;
	final AudioItem		item;

	Radio27117$16 (Radio27117 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		radio.removeDialog(3);

		Radio27117.access$4900(radio);

		radio.songInfoItemTitle	= item.title;

		// Null track info clears artist, title and album to empty strings, so values from an
		// earlier track are not kept.
		if (trackInfo != null) {

			radio.songInfoArtist	= trackInfo.artist;
			radio.songInfoTitle = trackInfo.title;
			radio.songInfoAlbum	= trackInfo.album;

		} else {

			radio.songInfoArtist	= "";
			radio.songInfoTitle	= "";
			radio.songInfoAlbum	= "";
		}

		radio.songInfoExtra = "";

		radio.songInfoItemDescription = item.description;

		Radio27117.access$4700(radio);

		// The flag is set only after all fields are written.
		radio.songInfoUpdated = true;

		Radio27117.access$5100(radio);

		// Show the song info dialog.
		radio.showDialog(2);
	}
}
