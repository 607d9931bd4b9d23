/*
 * Runnable that removes dialog 3 from the radio activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final 
class UnableToGetInfoRunnable implements Runnable {
	private final Radio76020 radio;
	
	UnableToGetInfoRunnable(Radio76020 parentActivity) {
		this.radio = parentActivity;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
