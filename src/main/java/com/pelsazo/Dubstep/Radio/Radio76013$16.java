package com.pelsazo.Dubstep.Radio;

/**
 * Fills the station info from the track info, clearing artist, song and album when trackInfo is
 * null, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {

    final Radio76013 radio;
    final AudioItem item;

    TrackInfoReadyCallback(final Radio76013 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        this.radio.removeDialog(3);
        this.radio.removeRadioDialog();

        this.radio.stationInfoName = this.item.name;
        if (trackInfo == null) {

            this.radio.stationInfoArtist = "";
            this.radio.stationInfoSong = "";
            this.radio.stationInfoAlbum = "";
        }
        else {

            this.radio.stationInfoArtist = trackInfo.artist;
            this.radio.stationInfoSong = trackInfo.song;
            this.radio.stationInfoAlbum = trackInfo.album;
        }
        this.radio.stationInfoExtra = "";
        this.radio.stationInfoDescription = this.item.description;
        // The fields must be set before updateStationInfo, which is called before showing dialog
        // 2.
        this.radio.updateStationInfo();
        this.radio.stationInfoShown = true;
        this.radio.resetDialogScroll();

        this.radio.showDialog(2);
    }
}
