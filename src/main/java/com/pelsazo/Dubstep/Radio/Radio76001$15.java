package com.pelsazo.Dubstep.Radio;

/**
 * Callback passed to a {@link StreamInfoTask}.
 */
final class Radio76001$15 implements StreamInfoTask.LoadCallback {
	
	/** The {@link Radio76001} instance. */
	final Radio76001 radio;
	
	/** The {@link AudioItem} instance. */
	final AudioItem item;
	
	/**
	 * Construct a new instance.
	 * 
	 * @param radio
	 *            - The {@link Radio76001} instance.
	 * @param item 
	 *            - The {@link AudioItem} instance.
	 */
	Radio76001$15(final Radio76001 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(final TrackInfo2 trackInfo) {
		// Both the item captured at construction and the resolved info go back to the radio, so a
		// new callback is needed for each item.
		Radio76001.access$3100(this.radio, this.item, trackInfo);
	}
	
	@Override
	public final void onResolveError(final String error, final int icyHeaderIssue) {
		// Only these issue codes keep the error text.
		if (icyHeaderIssue != -3 && icyHeaderIssue != -1) {
			return;
		}
		// This overwrites any earlier text, so the field holds only the latest error for these two
		// codes.
		this.radio.lastBadHtml = error;
	}
}
