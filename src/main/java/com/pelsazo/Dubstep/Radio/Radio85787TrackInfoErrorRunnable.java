/*
 * Reports a failed track-info lookup. It closes dialog 3 and shows a long toast, and it leaves the
 * radio's pending task and item as they are.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio85787TrackInfoErrorRunnable
	implements Runnable {
	final Radio85787 radio;
	
	Radio85787TrackInfoErrorRunnable(Radio85787 radio) {
		this.radio = radio;
	}
	
	/**
	 * Dialog 3 is removed first so it does not stay open behind the error toast.
	 */
	@Override public final void run() {
		this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
