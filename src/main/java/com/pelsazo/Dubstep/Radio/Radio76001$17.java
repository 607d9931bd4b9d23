package com.pelsazo.Dubstep.Radio;

/**
 * Shows the track info dialog without looked-up track details.
 */
final class Radio76001$17 implements Runnable {
	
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
	Radio76001$17(final Radio76001 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio76001.access$5200(this.radio);
		// Unlike the callback that receives info, this calls access$5400 before the fields are
		// set, and every looked-up field is left empty.
		Radio76001.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		Radio76001.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
