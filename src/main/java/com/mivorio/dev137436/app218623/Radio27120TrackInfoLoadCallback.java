/*
 * LoadCallback for one AudioItem on this owner. The item supplies the title and description, the
 * loaded info supplies artist, album and year, and trackInfoShoutcast is always blanked. The view
 * is refreshed and showingTrackInfo set before prepareTrackInfoDialog and showDialog(2).
 */
package com.mivorio.dev137436.app218623;

/**
 * Removes dialog 3, fills the owner's track-info fields from the item and the loaded info, then
 * shows dialog 2.
 */
final class Radio27120TrackInfoLoadCallback implements LoadCallback {

	final AudioItem item;
	final Radio27120 owner;
	
	Radio27120TrackInfoLoadCallback(final Radio27120 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final PlaylistInfo info) {
		// Dismiss the loading dialog
		this.owner.removeDialog(3);
		Radio27120.clearTrackInfo(this.owner);
		// Update Track Info
		this.owner.trackInfoTitle = this.item.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			// Tags are copied as given; per PlaylistInfo, a missing tag arrives as an empty
			// string.
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Blanked on both branches, so no shoutcast value from an earlier track is kept.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio27120.refreshTrackInfoView(this.owner);
		// Ready to show track info
		this.owner.showingTrackInfo = true;
		Radio27120.prepareTrackInfoDialog(this.owner);
		// Show track info
		this.owner.showDialog(2);
	}

}
