/*
 * Runs when track info comes back: closes dialog 3, copies the audio item's title and description
 * plus the lookup's artist, album and year into Radio76008, then shows dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76008$16 implements TrackInfoCallback {
    final Radio76008 radio;
    final AudioItem val$audioitem;

    Radio76008$16(Radio76008 R76008, AudioItem audioitem)
    {
        radio = R76008;
        val$audioitem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio76008.access$5200(radio);
        radio.trackInfoTitle = val$audioitem.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            // A null lookup leaves these fields empty rather than keeping values from an earlier
            // track.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, in both branches.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$audioitem.description;
        Radio76008.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio76008.access$5400(radio);
        radio.showDialog(2);
    }
}
