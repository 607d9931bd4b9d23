package com.pelsazo.Dubstep.Radio;

final class Radio76016TrackInfoCallback implements TrackInfoCallback {
    final Radio76016 radio;
    final AudioItem item;

    Radio76016TrackInfoCallback(Radio76016 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup is cleared before dialog 2 opens. With a null
        // trackInfo, the dialog still shows the item's title and description.
        radio.removeDialog(3);
        radio.trackInfoLoader = null;
        radio.trackInfoTitle = item.title;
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
