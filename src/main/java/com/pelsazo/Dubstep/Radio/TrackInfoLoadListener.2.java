package com.pelsazo.Dubstep.Radio;

 final 
class TrackInfoLoadListener implements TrackInfoCallback {
	private final AudioItem item;
	private final Radio76020 radio;
	
	TrackInfoLoadListener(Radio76020 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Title and description always come from the item. With a null trackInfo, artist, album and
	 * year are blanked. Every field is set before showDialog(2) is called.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		TrackInfo theTrackInfo = trackInfo;
		Radio76020.cancelTrackInfoTimer(this.radio);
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
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio76020.setupTrackInfoAutoHide(this.radio);
		
		this.radio.showingTrackInfo = true;
		Radio76020.recordShowingOfTrackInfo(this.radio);
		this.radio.showDialog(2);
	}
}
