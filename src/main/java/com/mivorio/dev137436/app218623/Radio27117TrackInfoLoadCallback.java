/*
 * LoadCallback for one AudioItem. The item supplies title and description, the loaded PlaylistInfo
 * supplies artist, year and album, and trackInfoShoutcast is always blanked. refreshTrackInfoView
 * runs only after every trackInfo field is written, so it shows the new track and nothing left
 * from the last one.
 */
package com.mivorio.dev137436.app218623;

/**
 * Fills the radio's song info fields from the track info and then shows dialog 2.
 */
final class Radio27117TrackInfoLoadCallback implements LoadCallback {

	final Radio27117	radio;
	final AudioItem		item;

	Radio27117TrackInfoLoadCallback (Radio27117 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(PlaylistInfo trackInfo) {

		radio.removeDialog(3);

		Radio27117.clearTrackInfo(radio);

		radio.trackInfoTitle	= item.title;

		// Null track info clears artist, year and album to empty strings, so values from an
		// earlier track are not kept.
		if (trackInfo != null) {

			// Tags are copied as given; per PlaylistInfo, a missing tag arrives as an empty
			// string.
			radio.trackInfoArtist	= trackInfo.artist;
			radio.trackInfoYear = trackInfo.year;
			radio.trackInfoAlbum	= trackInfo.album;

		} else {

			radio.trackInfoArtist	= "";
			radio.trackInfoYear	= "";
			radio.trackInfoAlbum	= "";
		}

		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

		Radio27117.refreshTrackInfoView(radio);

		// The flag is set only after all fields are written.
		radio.showingTrackInfo = true;

		Radio27117.prepareTrackInfoDialog(radio);

		// Show the song info dialog.
		radio.showDialog(2);
	}
}
