/*
 * Shows track info for the captured audio item with no lookup data: title and description only,
 * other fields blank, then dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76008$17 implements Runnable {
    final Radio76008 radio;
    final AudioItem val$audioitem;

    Radio76008$17(Radio76008 radio1, AudioItem audioitem)
    {
        radio = radio1;
        val$audioitem = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio76008.access$5200(radio);
        // Unlike Radio76008$16, access$5400 runs here before the fields are filled and before
        // showingTrackInfo is set.
        Radio76008.access$5400(radio);
        radio.trackInfoTitle = val$audioitem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$audioitem.description;
        Radio76008.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
