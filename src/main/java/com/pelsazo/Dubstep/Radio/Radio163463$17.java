/*
 * Sets up the same track-info display as Radio163463$16 but with no lookup result: title and
 * description come from the item, the other text fields are emptied, the scroll is reset, and
 * dialog 2 is shown after dialog 3 is removed.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio163463$17 implements Runnable {
    final Radio163463 radio;
    final AudioItem item;

    Radio163463$17(Radio163463 radioParam, AudioItem itemParam)
    {
        radio = radioParam;
        item =itemParam;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
