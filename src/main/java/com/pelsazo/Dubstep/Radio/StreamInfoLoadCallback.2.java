package com.pelsazo.Dubstep.Radio;

/**
 * Handle callback from asynchronous URL content loading for stream info.
 */
final class StreamInfoLoadCallback implements StreamInfoLoader.LoadCallback {
	final Radio76018 radio;
	final AudioItem item;
	
	StreamInfoLoadCallback(Radio76018 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Update the Radio activity UI with the results of a successful URL fetch (i.e. a "scrape").
	 */
	@Override
	public final void onStreamStatsLoaded(StreamStats stats) {
		radio.setStreamStats(item, stats);
	}

	/**
	 * Remember the response of a failed URL fetch (i.e. a "scrape") for error codes -3 and -1.
	 */
	@Override
	public final void onLoadFailed(String html, int error) {
		// Other error codes leave lastBadHtml unchanged, so it keeps the HTML from the latest -3
		// or -1 failure.
		if (error == -3 || error == -1) {
			radio.lastBadHtml = html;
		}
	}	
}
