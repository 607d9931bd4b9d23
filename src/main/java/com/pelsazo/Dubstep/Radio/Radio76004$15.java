/*
 * Stream-info callback that stores the error message on the activity only for error codes -3 and
 * -1 and, on success, passes the track info and its item to showTrackInfo.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76004$15 implements StreamInfoTask.LoadCallback {
	final Radio76004 radio;
	final AudioItem item;

	Radio76004$15(Radio76004 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.radio.lastStreamError = errorMessage;
		}
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}
}
