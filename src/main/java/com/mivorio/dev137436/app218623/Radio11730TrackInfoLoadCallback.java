/*
 * LoadCallback for one AudioItem. The item supplies the title and description, the loaded
 * PlaylistInfo supplies artist, year and album, and shoutcast is always blanked.
 * refreshTrackInfoView runs after every field is written, so it shows the new track and nothing
 * left from the last one.
 */
package com.mivorio.dev137436.app218623;

/**
 * Fills the radio's song info fields from the track info and then shows dialog 2.
 */
final class Radio11730TrackInfoLoadCallback implements LoadCallback {

	final Radio11730	radio;
	final AudioItem		item;

	Radio11730TrackInfoLoadCallback (Radio11730 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(PlaylistInfo trackInfo) {

		radio.removeDialog(3);

		Radio11730.clearTrackInfo(radio);

		radio.trackTitle	= item.title;

		// Null track info clears artist, year and album to empty strings, so values from an
		// earlier track are not kept.
		if (trackInfo != null) {

			// Tags are copied as given; per PlaylistInfo, a missing tag arrives as an empty
			// string.
			radio.trackArtist	= trackInfo.artist;
			radio.trackYear = trackInfo.year;
			radio.trackAlbum	= trackInfo.album;

		} else {

			radio.trackArtist	= "";
			radio.trackYear	= "";
			radio.trackAlbum	= "";
		}

		radio.trackShoutcast = "";

		radio.trackDescription = item.description;

		Radio11730.refreshTrackInfoView(radio);

		// The flag is set only after all fields are written.
		radio.showingTrackInfo = true;

		Radio11730.prepareTrackInfoDialog(radio);

		// Show the song info dialog.
		radio.showDialog(2);
	}
}
