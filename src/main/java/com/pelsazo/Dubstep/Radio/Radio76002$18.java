/*
 * Closes dialog 3 and shows a toast saying that the track info could not be fetched.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio76002$18 implements Runnable {
	
	final Radio76002 radio;
	
	Radio76002$18 (Radio76002 r) {
		
		radio = r;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show(); // long duration
	}
}
