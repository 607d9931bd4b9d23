/*
 * Listens to a StreamInfoTask for one item. A successful load passes the statistics and the item
 * to the radio's showTrackInfo. An error only stores the returned HTML, and only for two error
 * codes.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio85787TrackInfoResultListener
	implements StreamInfoTask.LoadCallback {
	final Radio85787 radio;
	final AudioItem item;
	
	Radio85787TrackInfoResultListener(Radio85787 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override public final void onLoaded(TrackInfo2 stats) {
		this.radio.showTrackInfo(this.item, stats);
	}
	
	@Override public final void onError(String html, int errorCode) {
    	// Only error codes -3 and -1 keep the returned HTML on the radio. Other errors leave it
    	// unchanged.
    	if (errorCode == -3 || errorCode == -1) {
    		this.radio.lastHtml = html;
    	}
	}
}
