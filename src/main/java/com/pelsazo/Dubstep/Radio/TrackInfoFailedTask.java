/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	
	final Radio163465 radio;
	
	TrackInfoFailedTask(Radio163465 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
