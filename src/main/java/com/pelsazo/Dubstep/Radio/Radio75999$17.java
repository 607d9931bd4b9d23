/*
 * Runnable tied to one Radio75999 and one AudioItem that shows dialog 2 with only the item's title
 * and description, leaving artist, album, year and shoutcast empty.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio75999$17 implements Runnable {
  Radio75999$17(Radio75999 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  final Radio75999 radio;
  final AudioItem item;

  @Override
public final void run() {
    radio.removeDialog(3);
    Radio75999.access$5200(radio);
    // Unlike Radio75999$16, this accessor runs before the fields are filled and showingTrackInfo
    // is set.
    Radio75999.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio75999.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
