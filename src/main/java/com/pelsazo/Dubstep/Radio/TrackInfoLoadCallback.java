/*
 * Passes the StreamInfoTask result for one audio item to the activity's applyTrackInfo. On error
 * it keeps the returned HTML only for the two handled codes.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
	
	final Radio163465 radio;
	
	final AudioItem item;
	
	TrackInfoLoadCallback(Radio163465 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		radio.applyTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int messageCode) {
		// Error codes other than -1 and -3 are ignored, so lastErrorHtml keeps its previous value.
		switch (messageCode) {
			case -1:
			case -3: {
				radio.lastErrorHtml = html;
			}
			break;
		}
	}
	
}
