/*
 * Fills the activity's track-info fields from the item and the TrackInfo result, then shows dialog
 * 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio85789$16 implements TrackInfoCallback {
     
     Radio85789$16(
	 	Radio85789 parent, AudioItem item) {
         this.radio = parent;
         this.item = item;
     }

     final Radio85789 radio;
     final AudioItem item;

     @Override
     public final void onTrackInfo(TrackInfo trackInfo) {
         radio.removeDialog(3);
		radio.showTrackInfoInCurrentActivity();
		radio.trackInfoTitle = item.title;
		// A null result clears artist, album and year to empty strings, so values from an earlier
		// track are not shown.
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
		radio.updateTrackInfoView2();
		radio.showingTrackInfo = true;
		// Runs after the fields and view have been updated and before the dialog is shown.
		radio.prepareTrackInfoDialog();
		// Track info dialog
		radio.showDialog(2);
     }
 }
