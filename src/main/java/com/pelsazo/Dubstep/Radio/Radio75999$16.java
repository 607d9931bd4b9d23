/*
 * Track info listener tied to one Radio75999 and one AudioItem: it removes dialog 3, fills the
 * radio's track info fields from the item and the received info, marks track info as showing and
 * opens dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio75999$16 implements TrackInfoListener {
  Radio75999$16(Radio75999 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  final Radio75999 radio;
  final AudioItem item;

  @Override
public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio75999.access$5200(radio);
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with empty artist, album and year instead of nulls.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, whatever info arrived.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio75999.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio75999.access$5400(radio);
    // Shown last, after every field is set, so the dialog reads complete values.
    radio.showDialog(2);
  }
}
