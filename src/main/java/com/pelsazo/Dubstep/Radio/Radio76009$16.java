/*
 * Track-info listener for one audio item: it removes dialog 3, restores and then collapses the
 * main activity, fills the outer track-info fields from the item and the result, and shows dialog
 * 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76009$16 implements TrackInfoListener {
   final AudioItem item;

   final Radio76009 outer;

   Radio76009$16(final Radio76009 radio, AudioItem audioItem) {
      super();
      this.outer = radio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.restoreMainActivity();
      this.outer.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year blanked so no values
      // from an earlier track remain.
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.collapseMainActivity();
      this.outer.showingTrackInfo = true;
      this.outer.prepareTrackInfoDialog();
      this.outer.showDialog(2);
   }
}
