/*
 * Callback for a StreamInfoTask: a successful load hands the info and its item to the radio's
 * showTrackInfo, while error statuses -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.pelsazo.Dubstep.Radio;

 final 
class StreamInfoLoadListener implements StreamInfoTask.LoadCallback {
	final AudioItem item;
	final Radio76020 radio;
	
	StreamInfoLoadListener(Radio76020 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onError(String html, int status) {
		switch(status) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
		}
	}
	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		this.radio.showTrackInfo(item, trackInfo2);
	}
}
