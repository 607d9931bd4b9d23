/*
 * Fills the radio's track-info fields from the item and an optional TrackInfo, then shows dialog 2
 * with showingTrackInfo set.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  private final Radio76007 radio;
  private final AudioItem item;
  
  TrackInfoLoadedCallback(final Radio76007 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio76007.hideTrackInfoProgress(radio);
    radio.trackInfoTitle = item.title;
    // A null trackInfo blanks artist, album and year, so the dialog still shows the item's title
    // and description.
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
    Radio76007.updateTrackInfoText(radio);
    radio.showingTrackInfo = true;
    // Here prepareTrackInfoDialog runs after the fields and text are updated, just before the
    // dialog is shown.
    Radio76007.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
