package com.pelsazo.Dubstep.Radio;

/**
 * Callback for track info requests.
 */
final class Radio76001$16 implements TrackInfoCallback {
	
	/** The {@link Radio76001} instance. */
	final Radio76001 radio;
	
	/** The {@link AudioItem} instance. */
	final AudioItem item;
	
	/**
	 * Construct a new instance.
	 * 
	 * @param radio
	 *            - The {@link Radio76001} instance.
	 * @param item 
	 *            - The {@link AudioItem} instance.
	 */
	Radio76001$16(final Radio76001 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.radio.removeDialog(3);
		Radio76001.access$5200(this.radio);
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
		this.radio.trackInfoDescription = item.description;
		Radio76001.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio76001.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
