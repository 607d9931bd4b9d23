/*
 * Listener tied to one Radio75999 and one AudioItem: certain failures store the raw response on
 * the radio, and a result is passed with the item to a Radio75999 static accessor.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio75999$15 implements InfoRequest.Listener {
  Radio75999$15(Radio75999 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  final Radio75999 radio;
  final AudioItem item;

  @Override
public final void onFailed(String rawResponse, int exceptionCode) {
    // Only error codes -3 and -1 keep the raw response
    if (exceptionCode != -3 && exceptionCode != -1) {
      return;
    }
    // Other codes return first and leave the previously stored response unchanged.
    radio.lastBad7Html = rawResponse;
  }

  @Override
public final void onResult(InfoResponse result) {
    Radio75999.access$3100(radio, item, result);
  }
}
