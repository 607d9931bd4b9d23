/*
 * Handles a track-info result for one item: it removes dialog 3, clears the pending task and item,
 * fills the trackInfo fields from the item and the result, resets the scroll position and shows
 * dialog 2. A null result leaves artist, album and year empty, and the Shoutcast field is cleared
 * in both cases.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76014$16
  implements TrackInfoCallback
{
  final Radio76014 radio;
  final AudioItem item;

  Radio76014$16(Radio76014 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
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
    }
    else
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
