/*
 * Closes dialog 3 on the Radio76000 and shows a long toast with the unable_to_get_track_info
 * string; as a UI call it must run on the main thread.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio76000 radio;
	
	TrackInfoErrorRunnable(final Radio76000 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
        Toast.makeText(radio, 
        	R.string.unable_to_get_track_info,
        	Toast.LENGTH_LONG).show();
	}

}
