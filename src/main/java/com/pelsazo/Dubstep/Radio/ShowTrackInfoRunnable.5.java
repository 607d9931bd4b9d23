/*
 * Fills the radio's track-info fields from the AudioItem alone: title and description are set, and
 * artist, album, year and Shoutcast are blanked. It then marks track info as showing and replaces
 * dialog 3 with dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio76022 radio;

    final AudioItem item;

    ShowTrackInfoRunnable(Radio76022 radio76022, AudioItem audioitem)
    {
        radio = radio76022;
        item = audioitem;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio76022.access$5200(radio);
        Radio76022.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76022.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
