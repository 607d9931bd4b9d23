/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pelsazo.Dubstep.Radio;

import android.widget.Toast;

final class Radio76014$18
  implements Runnable
{
  final Radio76014 radio;

  Radio76014$18(Radio76014 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
