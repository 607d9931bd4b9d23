/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio76015$18 implements Runnable {
	final Radio76015 outer;
	
	Radio76015$18(Radio76015 radio) {
		this.outer = radio;
	}

	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
