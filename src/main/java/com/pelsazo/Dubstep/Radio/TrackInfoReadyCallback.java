/*
 * Fills the activity's track fields from a TrackInfo result plus the item's title and description,
 * then shows dialog 2. It follows the same steps as ShowTrackInfoTask, except that the image
 * updater is stopped after the fields are set rather than before.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	
	final Radio163465 radio;
	
	final AudioItem item;
	
	TrackInfoReadyCallback(Radio163465 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.cancelShowingTrackInfo();
		radio.trackTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null before
		// createTrackInfoStrings runs.
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.createTrackInfoStrings();
		radio.showingTrackInfo = true;
		radio.stopImageUpdaterThread();
		radio.showDialog(2);
	}
	
}
