/*
 * Fills the track-info fields of radio from the item alone, empties artist, album, year and
 * Shoutcast text, then swaps dialog 3 for dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76016ClearRunnable implements Runnable {
    final Radio76016 radio;
    final AudioItem item;

    Radio76016ClearRunnable(Radio76016 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Clearing both references leaves no lookup outstanding.
        radio.trackInfoLoader = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
