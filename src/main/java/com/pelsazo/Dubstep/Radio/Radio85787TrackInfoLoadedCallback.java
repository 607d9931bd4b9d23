/*
 * Receives the result of a track-info lookup for one item and loads it into the radio before
 * opening dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo when one is given. The shoutcast text is always blanked, the scroll is reset,
 * and both pending fields are cleared.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio85787TrackInfoLoadedCallback
	implements TrackInfoCallback {
	final Radio85787 radio;
	final AudioItem item;
	
	Radio85787TrackInfoLoadedCallback(Radio85787 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * All fields are set before the dialog is shown. With no info, artist, album and year become
	 * empty strings, so values from an earlier track do not remain.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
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
		this.radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);		
	}
}
