/*
 * Copies a track info result for one item into the Radio76005 display fields, then swaps dialog 3
 * for dialog 2; the title and description always come from the item, never from the result.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76005TrackInfoCallback implements TrackInfoCallback {
    Radio76005TrackInfoCallback(Radio76005 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo trackInfo) {
      radio.removeDialog(3);

      radio.trackInfoTask = null;
      radio.trackInfoTitle = item.title;
      // A null result still opens dialog 2, with artist, album and year left as empty strings.
      if (trackInfo != null) {
        radio.trackInfoArtist = trackInfo.artist;
        radio.trackInfoAlbum = trackInfo.album;
        radio.trackInfoYear = trackInfo.year;
      } else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;

      radio.showingTrackInfo = true;

      radio.trackInfoItem = null;
      radio.showDialog(2);
    }

    final Radio76005 radio;
    final AudioItem item;
  }
