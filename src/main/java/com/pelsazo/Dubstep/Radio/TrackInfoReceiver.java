/*
 * Callback that fills the activity's track-info fields from a TrackInfo and the item, removes
 * dialog 3, starts the updater and shows dialog 2. Title and description always come from the
 * item, and the Shoutcast field is always blank.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Radio264422 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio264422 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.updateTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoView();
        radio.showingTrackInfo = true;
        radio.startTrackInfoUpdater();
        radio.showDialog(2);
    }
}
