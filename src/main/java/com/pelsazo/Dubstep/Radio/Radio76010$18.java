/*
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio76010$18 implements Runnable {
	final Radio76010 radio;

	Radio76010$18(Radio76010 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
