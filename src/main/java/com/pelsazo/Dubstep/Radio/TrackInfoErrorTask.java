/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Radio76023 owner;
	
	TrackInfoErrorTask(final Radio76023 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		final int errID = R.string.unable_to_get_track_info;
		Toast.makeText(owner, errID, Toast.LENGTH_LONG).show();
	}
}
