/*
 * Receives the result of a track-info load for one item. On success it shows the info on the radio
 * screen; on failure it keeps only some error messages.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76010$15 implements TrackInfoLoader.LoadCallback {
	final Radio76010 radio;
	final AudioItem item;

	Radio76010$15(Radio76010 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(final String message, final int error) {
		// Only error codes -3 and -1 store the message; all other codes are ignored.
		if ((error == -3) || (error == -1))
			this.radio.trackInfoError = message;
	}
}
