/*
 * Opens dialog 2 for one item with no tag data, first closing dialog 3 and clearing pendingTask
 * and pendingItem.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Shows track info with the item's title and description only, clearing every other field.
 */
final class ClearTrackInfoRunnable implements Runnable {

    final Radio76013 radio;
    final AudioItem item;

    ClearTrackInfoRunnable(final Radio76013 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;

        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;

        // showDialog runs only after every field is filled, matching TrackInfoReadyCallback with a
        // null trackInfo.
        this.radio.showDialog(2);
    }
}
