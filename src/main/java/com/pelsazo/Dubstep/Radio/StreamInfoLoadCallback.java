/*
 * Stream-info callback that passes a loaded result on to radio.showTrackInfo along with the
 * AudioItem.
 */
package com.pelsazo.Dubstep.Radio;

final class StreamInfoLoadCallback implements StreamInfoLoader.LoadCallback {

	final Radio264421 radio;
	final AudioItem item;

	StreamInfoLoadCallback(Radio264421 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
        radio.showTrackInfo(item, result);
	}

	@Override
    public final void onHtmlReceived(String html, int contentLength) {
        // Only content lengths -3 and -1 store the HTML in radio.lastBadHtml; any other value
        // leaves it unchanged.
        switch (contentLength) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
		default:
			break;
        }
    }
}
