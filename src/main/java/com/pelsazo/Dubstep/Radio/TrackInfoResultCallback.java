/*
 * Fills the activity's track-info fields from a TrackInfo result plus the audio item's title and
 * description. It then refreshes the views and toolbar and shows dialog 2 in place of dialog 3.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final Radio81400 radio;
    final AudioItem item;

    TrackInfoResultCallback(Radio81400 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio81400.hideTrackInfoLoading(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked instead of
        // left over from an earlier track.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is cleared on every path, since TrackInfo supplies none here.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        // Views are updated before the toolbar here, the reverse of the order in
        // ShowTrackInfoRunnable.
        Radio81400.updateTrackInfoViews(this.radio);
        this.radio.hideRefreshAction = true;
        Radio81400.updateToolbar(this.radio);
        this.radio.showDialog(2);
    }
}// TrackInfoResultCallback
