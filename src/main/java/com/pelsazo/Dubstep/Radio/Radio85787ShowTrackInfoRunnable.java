/*
 * Shows the track-info dialog for one item using only that item's own title and description, with
 * no lookup. It closes dialog 3, drops the radio's pending task and item, writes the track-info
 * fields, sets showingTrackInfo and opens dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio85787ShowTrackInfoRunnable
	implements Runnable {
	final Radio85787 radio;
	final AudioItem item;
	
	Radio85787ShowTrackInfoRunnable(Radio85787 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Only the item's own title and description are shown. Artist, album, year and shoutcast are
	 * cleared so values from an earlier track do not remain.
	 */
	@Override public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
		// Each newly shown dialog starts scrolled to the top.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);		
	}
}
