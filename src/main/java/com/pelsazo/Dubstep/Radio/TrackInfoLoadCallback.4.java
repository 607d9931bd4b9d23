package com.pelsazo.Dubstep.Radio;

/**
 * Handle callback from asynchronous URL content loading for track info.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio76018 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(Radio76018 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Set up and show the track info dialog with the loaded track info, if any.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.setupDescription();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setupTags();
		// Every field is assigned before showDialog(2) is called.
		radio.showingTrackInfo = true;
		radio.setupVisualization();
		radio.showDialog(2);
	}	
}
