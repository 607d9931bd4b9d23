/*
 * Routes a resolver's outcome for one AudioItem back to the Radio76015 that created it.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76015$15 implements TrackInfoResolver.LoadCallback {
	final Radio76015 outer;
	final AudioItem item;
	
	Radio76015$15(Radio76015 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo2 info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onResolveError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML; any other code is ignored.
		if (error != -3 && error != -1) {
			return;
		}
		
		outer.lastBadHtml = html;
	}
}
