/*
 * Shows the track info dialog using only the audio item's own title and description, with artist,
 * album, year and shoutcast fields set to empty. Before filling those fields it removes dialog 3,
 * cancels any track info already showing and stops the image updater, then builds the info strings
 * and shows dialog 2.
 */
package com.pelsazo.Dubstep.Radio;

final class ShowTrackInfoTask implements Runnable {
	
	final Radio163465 radio;
	
	final AudioItem item;
	
	ShowTrackInfoTask(Radio163465 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelShowingTrackInfo();
		radio.stopImageUpdaterThread();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.createTrackInfoStrings();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
