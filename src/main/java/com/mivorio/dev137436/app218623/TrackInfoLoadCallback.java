/*
 * Shows track info after a load: it removes dialog 3, takes the title and description from the
 * item and the artist, album and year from the result, then shows dialog 2.
 */
package com.mivorio.dev137436.app218623;

final class TrackInfoLoadCallback implements LoadCallback {

    final Radio27118 radio;
    final AudioItem item;

    TrackInfoLoadCallback
            (Radio27118 radio, AudioItem item)
    {
        this.radio = radio; this.item = item;
    }
    @Override
    public final void onLoaded(PlaylistInfo result) {
        radio.removeDialog(3);
        Radio27118.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio27118.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        // Here the dialog is prepared after the view is refreshed and just before it is shown.
        Radio27118.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
