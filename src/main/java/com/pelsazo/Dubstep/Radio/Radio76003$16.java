/*
 * Fills Radio76003's track-info fields once a lookup returns, after removing dialog 3, then shows
 * dialog 2. Title and description always come from the stored AudioItem; artist, album and year
 * come from the result, or are blank when it is null. trackInfoShowing is set before access$5400
 * and showDialog run.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoDialogCallback implements TrackInfoListener {
    final Radio76003 radio;
    final AudioItem item;

    TrackInfoDialogCallback(Radio76003 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio76003.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76003.access$5000(this.radio);
        this.radio.trackInfoShowing = true;
        Radio76003.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
