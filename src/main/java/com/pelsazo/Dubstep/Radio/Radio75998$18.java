/*
 * Dismisses dialog 3 and shows a long toast (duration 1) saying track info was unavailable.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio75998$18 implements Runnable {
  final Radio75998 radio;

  Radio75998$18(Radio75998 f) {
    radio = f;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
