package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Radio76001$18 implements Runnable {
	
	/** The {@link Radio76001} instance. */
	final Radio76001 radio;
	
	/**
	 * Construct a new instance.
	 * 
	 * @param radio
	 *            - The {@link Radio76001} instance.
	 */
	Radio76001$18(final Radio76001 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Only dialog 3 is closed; the track info fields and showingTrackInfo stay unchanged.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
	}
}
