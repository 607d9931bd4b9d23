/*
 * Fills the activity's track-info fields for one audio item from a TrackInfo lookup and shows
 * dialog 2, first removing dialog 3 and resetting the dialog.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio163462$16 implements TrackInfoCallback {
   final Radio163462 activity;
   final AudioItem item;

   Radio163462$16(Radio163462 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfoDialog();
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with empty artist, album and year; the title and
      // description always come from the item.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Views are refreshed only after every field is set, and before the dialog is prepared and
      // shown.
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.prepareTrackInfoDialog();
      this.activity.showDialog(2);
   }
}
