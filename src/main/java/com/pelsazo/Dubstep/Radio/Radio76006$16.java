/*
 * Fills the activity's track-info fields from the fetched info and then shows dialog 2 in place of
 * dialog 3. The item supplies title and description, and info supplies artist, album and year.
 * access$5200 runs before the fields are set, while access$5000 and then access$5400 run after
 * them, ahead of showDialog.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Shows the track info dialog with the fetched track info.
 */
final class Radio76006$16 implements TrackInfoCallback {

    final /* synthetic */ Radio76006 radio;
    final /* synthetic */             com.pelsazo.Dubstep.Radio.AudioItem item;

    Radio76006$16(final Radio76006 s,
                  final AudioItem a) {
        radio = s;
        item  = a;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {

        radio.removeDialog(3);
        Radio76006.access$5200(radio);
        radio.trackInfoTitle     = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum  = info.album;
            radio.trackInfoYear   = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum  = "";
            radio.trackInfoYear   = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76006.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio76006.access$5400(radio);
        radio.showDialog(2);
    }
}
