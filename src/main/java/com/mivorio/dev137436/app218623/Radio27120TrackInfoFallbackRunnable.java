/*
 * Runnable for when no loaded info is used. Only the item's title and description reach the
 * owner's trackInfo fields, and refreshTrackInfoView runs before the flag is set and dialog 2 is
 * shown.
 */
package com.mivorio.dev137436.app218623;

/**
 * Shows track info from the item alone. Artist, album, year and shoutcast are blank, and dialog 2
 * is shown after dialog 3 is removed.
 */
final class Radio27120TrackInfoFallbackRunnable implements Runnable {

	final AudioItem item;
	final Radio27120 owner;
	
	Radio27120TrackInfoFallbackRunnable(final Radio27120 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dismiss the loading dialog
		this.owner.removeDialog(3);
		Radio27120.clearTrackInfo(this.owner);
		// prepareTrackInfoDialog runs here before the fields are written; the load callback calls
		// it after them and after setting showingTrackInfo.
		Radio27120.prepareTrackInfoDialog(this.owner);
		// Update Track Info
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio27120.refreshTrackInfoView(this.owner);				
		// Ready to show track info
		this.owner.showingTrackInfo = true;
		// Show track info
		this.owner.showDialog(2);
	}

}
