/*
 * Runnable that closes dialog ID 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

    final class Radio76021$18 implements Runnable {
        final Radio76021 outer;

        Radio76021$18(Radio76021 radio) {
            outer = radio;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
