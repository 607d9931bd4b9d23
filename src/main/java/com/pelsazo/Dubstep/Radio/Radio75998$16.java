/*
 * Handles track info arriving for one audio item by filling the activity's track-info fields, then
 * replacing dialog 3 with dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio75998$16 implements TrackInfoCallback {
  final AudioItem item;
  final Radio75998 radio;

  Radio75998$16(Radio75998 f, AudioItem audioitem)
  {
    radio = f;
    item = audioitem;
  }

  /**
   * Parameter can be null if information hasn't yet been received.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    radio.removeDialog(3);
    // Clearing the task and the pending item marks this lookup as finished.
    radio.trackInfoTask = null;
    radio.trackInfoTitle = item.title;
    // Title and description always come from the item itself; without info, the other fields are
    // blanked rather than kept from an earlier item.
    if (trackinfo != null) {
      radio.trackInfoArtist = trackinfo.artist;
      radio.trackInfoAlbum = trackinfo.album;
      radio.trackInfoYear = trackinfo.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.pendingTrackInfoItem = null;
    radio.showDialog(2);
  }

}
