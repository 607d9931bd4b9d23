/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the radio
 * as the Context.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Radio163464 radio;
	
	TrackInfoFailedRunnable(Radio163464 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
