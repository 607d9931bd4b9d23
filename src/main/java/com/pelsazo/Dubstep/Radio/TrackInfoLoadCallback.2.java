/*
 * Track-info callback that fills the radio activity's fields from the result, closes dialog 3,
 * refreshes the view and then shows dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Radio264421 radio;
	final AudioItem item;

	TrackInfoLoadCallback(Radio264421 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than failing, so the dialog still
        // opens with the title and description.
        if (result != null) {
        	radio.trackInfoArtist = result.artist;
        	radio.trackInfoAlbum = result.album;
        	radio.trackInfoYear = result.year;
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "" ;
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();        
        radio.showingTrackInfo = true ;
        // Unlike ShowTrackInfoRunnable, the refresh comes after the fields are set.
        radio.refreshTrackInfoView();        
        radio.showDialog(2);
	}

}
