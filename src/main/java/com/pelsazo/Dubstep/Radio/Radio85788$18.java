/*
 * Closes the track-info progress dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio85788$18 implements Runnable {
	final Radio85788 outer;

	Radio85788$18(Radio85788 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(R.id.dialog_get_track_info);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
