/*
 * Holds the Radio76013 and the AudioItem it was created for, and writes straight into that
 * activity's fields; the title and description always come from the item, the rest from the tags.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Fills the track info fields from the tags, clearing artist, album and year when trackInfo is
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
        // pendingTask is cleared here, and pendingItem further down, so neither still refers to
        // this finished lookup.
        this.radio.pendingTask = null;

        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo == null) {

            this.radio.trackInfoArtist = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
        }
        else {

            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoYear = trackInfo.year;
            this.radio.trackInfoAlbum = trackInfo.album;
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll position is reset to 0 and showingTrackInfo is raised before showDialog,
        // which runs last once every field is set.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;

        this.radio.showDialog(2);
    }
}
