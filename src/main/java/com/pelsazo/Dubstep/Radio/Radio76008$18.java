/*
 * Closes dialog 3, then tells the user track info is unavailable.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio76008$18 implements Runnable {
    final Radio76008 radio;

    Radio76008$18(Radio76008 R76008)
    {
        radio = R76008;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
