/*
 * Fills the radio screen's track info from the item alone, taking its title and description and
 * blanking the other fields, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev137436.app218623;

final class TrackInfoFallbackRunnable implements Runnable {

    final Radio27118 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable
            (Radio27118 radio, AudioItem item)
    {
        this.radio = radio; this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio27118.clearTrackInfo(radio);
        // Prepared before the fields are set, whereas TrackInfoLoadCallback prepares after
        // refreshing the view.
        Radio27118.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio27118.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
