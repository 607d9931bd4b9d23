package com.pelsazo.Dubstep.Radio;

/**
 * Runnable for showing the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio76018 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio76018 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.setupDescription();
		radio.setupVisualization();
		radio.trackInfoTitle = item.title;
		// Blanked so that artist, album and year from a previously shown item do not remain. Only
		// title and description are shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setupTags();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
