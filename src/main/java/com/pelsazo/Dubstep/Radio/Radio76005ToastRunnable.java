package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

/** Removes the track info progress dialog and shows that the track info could not be retrieved. */
final class Radio76005ToastRunnable implements Runnable {
    Radio76005ToastRunnable(Radio76005 radio) {
      this.radio = radio;
    }

    @Override public final void run() {
      // Dialog 3 is removed before the toast, as on the other track-info paths.
      radio.removeDialog(3);

      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio76005 radio;
  }
