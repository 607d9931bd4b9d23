/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio76017$18 implements Runnable {
	final/* synthetic */Radio76017 outer;

	Radio76017$18(final Radio76017 foo)
	{
		outer = foo;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
