/*
 * Callback given to StreamInfoTask for one item. A successful load passes that item and the
 * returned TrackInfo2 to the owner's showTrackInfo. A failed load only records the html for two
 * error codes and otherwise changes nothing on the owner.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76023TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
	private final Radio76023 owner;
	private final AudioItem item;
	
	Radio76023TrackInfoLoadCallback(final Radio76023 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final TrackInfo2 streamStats) {
		owner.showTrackInfo(item, streamStats);
	}

	@Override
	public final void onError(final String html, final int theError) {
		// Only codes -3 and -1 keep the html on the owner. Any other error code is dropped without
		// action.
		switch(theError) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
	
}
