/*
 * Track info from the AudioItem alone. The item gives trackInfoTitle and trackInfoDescription,
 * artist, album, year and shoutcast become empty strings, and the view is refreshed before
 * showingTrackInfo is set and dialog 2 appears.
 */
package com.mivorio.dev137436.app218623;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is blank.
 */
final class Radio27119TrackInfoFallbackRunnable implements Runnable {

    /*
     * Implemented Methods
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        Radio27119.clearTrackInfo(this.radio);
        // prepareTrackInfoDialog runs here before the fields are set, while the load callback
        // calls it after them.
        Radio27119.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio27119.refreshTrackInfoView(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final Radio27119 radio;
    final AudioItem item;

    Radio27119TrackInfoFallbackRunnable(Radio27119 radio, AudioItem audioItem) {

        this.radio = radio;
        this.item = audioItem;
    }
}
