/*
 * Fills the radio's track-info fields once a TrackInfo arrives. Title and description come from
 * the AudioItem; artist, album and year come from the result, or are blank when the result is
 * null, and the Shoutcast field is always cleared. It then sets showingTrackInfo and replaces
 * dialog 3 with dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Radio76022 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio76022 radio76022, AudioItem audioitem)
    {
        radio = radio76022;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio76022.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
       {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76022.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio76022.access$5400(radio);
        radio.showDialog(2);
    }

}
