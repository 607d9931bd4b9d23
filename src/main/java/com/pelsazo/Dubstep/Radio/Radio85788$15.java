/*
 * Callback for a stream-info lookup on one AudioItem. Success passes the info to the activity for
 * display, and error codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio85788$15 implements StreamInfoTask.LoadCallback {
	final Radio85788 outer;
	final AudioItem item;

	Radio85788$15(Radio85788 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
