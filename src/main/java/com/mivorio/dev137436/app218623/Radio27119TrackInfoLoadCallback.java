/*
 * LoadCallback for one AudioItem on this radio. It closes dialog 3, clears the old track info, and
 * writes trackInfo fields from the item and the loaded PlaylistInfo. It then refreshes the view
 * and prepares and shows dialog 2. The item is kept from construction, so the title and
 * description shown are always those of the item that was requested.
 */
package com.mivorio.dev137436.app218623;

final class Radio27119TrackInfoLoadCallback implements LoadCallback {

    /*
     * Callback Methods
     */
    @Override
    public final void onLoaded(PlaylistInfo trackInfo) {
        this.radio.removeDialog(3);

        // Fill in track details.
        // Display the details.
        Radio27119.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank. The title
        // and description always come from the item.
        if (trackInfo != null) {
            // Tags are copied as given, so an empty tag from PlaylistInfo shows as empty.
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches, so a value from an earlier track never remains.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio27119.refreshTrackInfoView(this.radio);
        // All fields are filled and the flag is set before dialog 2 is prepared and shown.
        this.radio.showingTrackInfo = true;
        Radio27119.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }

    final Radio27119 radio;
    final AudioItem item;

    Radio27119TrackInfoLoadCallback(Radio27119 radio, AudioItem audioItem) {

        this.radio = radio;
        this.item = audioItem;
    }
}
