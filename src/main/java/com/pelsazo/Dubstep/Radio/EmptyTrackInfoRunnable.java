/*
 * Runnable that shows the track-info dialog for an item with no fetched metadata. It removes
 * dialog 3, refreshes and starts the updater, fills title and description from the item, blanks
 * the other fields, then shows dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio264422 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio264422 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.updateTrackInfoDialog();
        radio.startTrackInfoUpdater();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
