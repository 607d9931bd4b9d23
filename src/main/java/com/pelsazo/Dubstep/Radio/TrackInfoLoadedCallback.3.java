package com.pelsazo.Dubstep.Radio;

final class TrackInfoLoadedCallback
	implements TrackInfoCallback {
	final Radio85787 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio85787 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * All fields are set before the dialog is shown. With no info, artist, album and year become
	 * empty strings, so values from an earlier track do not remain.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio85787.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";            
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
		Radio85787.access$5000(this.radio);
		radio.showingTrackInfo = true;
        Radio85787.access$5400(this.radio);
        this.radio.showDialog(2);		
	}
}
