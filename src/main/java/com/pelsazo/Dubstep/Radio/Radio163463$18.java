/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the radio's
 * context.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio163463$18 implements Runnable {
    final Radio163463 radio;

    Radio163463$18(Radio163463 radioParam)
    {
        radio = radioParam;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
