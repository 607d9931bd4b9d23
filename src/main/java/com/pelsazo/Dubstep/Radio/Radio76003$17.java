/*
 * Shows dialog 2 for an item without fetched details: after removing dialog 3, it fills title and
 * description from the item and blanks the other fields. Here access$5400 runs before the fields
 * are set.
 */
package com.pelsazo.Dubstep.Radio;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio76003 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio76003 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio76003.access$5200(this.radio);
        Radio76003.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio76003.access$5000(this.radio);
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
    }
}
