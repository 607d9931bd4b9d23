/*
 * Handles a track-info lookup for one AudioItem. It removes dialog 3 and clears the pending task
 * and item. It then fills the radio's trackInfo fields from the result, using empty artist, album
 * and year when the result is null, resets the scroll position and shows dialog 2. Title and
 * description always come from the item.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio163463$16 implements TrackInfoCallback {
    final Radio163463 radio;
    final AudioItem item;

    Radio163463$16(Radio163463 radioParam, AudioItem itemParam)
    {
radio = radioParam;
item =itemParam;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
