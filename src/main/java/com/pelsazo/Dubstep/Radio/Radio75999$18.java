/*
 * Runnable that removes dialog 3 on the given Radio75999 and shows a toast saying track info could
 * not be fetched.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio75999$18 implements Runnable {
  Radio75999$18(Radio75999 radio) {
    this.radio = radio;
  }

  final Radio75999 radio;

  @Override
public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
