/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  private final Radio76007 radio;
  
  TrackInfoErrorRunnable(final Radio76007 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
