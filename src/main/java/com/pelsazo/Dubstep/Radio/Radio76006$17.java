/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and shoutcast set to empty strings. It removes dialog 3 and shows dialog 2 like
 * Radio76006$16, but calls access$5400 before the fields are set rather than after.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio76006$17 implements Runnable {

    final /* synthetic */ Radio76006 radio;
    final /* synthetic */ AudioItem item;

    Radio76006$17(final Radio76006 s, final AudioItem i) {
        radio = s;
        item  = i;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        Radio76006.access$5200(radio);
        Radio76006.access$5400(radio);
        radio.trackInfoTitle       = item.title;
        radio.trackInfoArtist      = "";
        radio.trackInfoAlbum       = "";
        radio.trackInfoYear        = "";
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        Radio76006.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
