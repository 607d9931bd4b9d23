/*
 * Copies a finished track-info lookup into the radio screen's fields and opens its details dialog.
 * It first removes progress dialog 3 and clears the screen's pending task and item, so no lookup
 * is left outstanding when dialog 2 appears.
 */
package com.pelsazo.Dubstep.Radio;

 final 
class Radio76020TrackInfoLoadListener implements TrackInfoCallback {
	private final AudioItem item;
	private final Radio76020 radio;
	
	Radio76020TrackInfoLoadListener(Radio76020 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Title and description always come from the item. With a null trackInfo, artist, album and
	 * year are blanked. Every field is set before showDialog(2) is called.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		TrackInfo theTrackInfo = trackInfo;
		this.radio.pendingTask = null;
		this.radio.trackInfoTitle = item.title;
		if (theTrackInfo != null) {
			this.radio.trackInfoArtist = theTrackInfo.artist;
			this.radio.trackInfoAlbum = theTrackInfo.album;
			this.radio.trackInfoYear = theTrackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The stats section is always blanked here, so this listener never shows stream
		// statistics.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		
		this.radio.showingTrackInfo = true;
		this.radio.pendingItem = null;
		this.radio.showDialog(2);
	}
}
