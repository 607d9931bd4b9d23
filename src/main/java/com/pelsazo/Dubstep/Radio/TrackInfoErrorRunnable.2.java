/*
 * Runnable that closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio264421 radio;

	TrackInfoErrorRunnable(Radio264421 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

}
