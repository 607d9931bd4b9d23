/*
 * Fills the activity's track-info fields from the audio item alone, clearing artist, album, year
 * and shoutcast text. It then refreshes the toolbar and views and replaces dialog 3 with dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio81400 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio81400 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio81400.hideTrackInfoLoading(this.radio);
        Radio81400.updateToolbar(radio);
        // Only title and description come from the item; the other fields are blanked so values
        // from an earlier track do not linger.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio81400.updateTrackInfoViews(this.radio);
        this.radio.hideRefreshAction = true;
        this.radio.showDialog(2);
    }
}// ShowTrackInfoRunnable
