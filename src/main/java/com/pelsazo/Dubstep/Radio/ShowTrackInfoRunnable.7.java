package com.pelsazo.Dubstep.Radio;

final class ShowTrackInfoRunnable
	implements Runnable {
	final Radio85787 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio85787 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Only the item's own title and description are shown. Artist, album, year and shoutcast are
	 * cleared so values from an earlier track do not remain.
	 */
	@Override public final void run() {
        this.radio.removeDialog(3);
        Radio85787.access$5200(this.radio);
        Radio85787.access$5400(this.radio);
        
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
		Radio85787.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);		
	}
}
