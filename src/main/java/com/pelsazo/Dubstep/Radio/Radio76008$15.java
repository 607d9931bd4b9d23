/*
 * Passes a track-info task's result, paired with the audio item captured at construction, to a
 * Radio76008 helper; errors only update stored text.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76008$15 implements TrackInfoTask.ResultListener {
    final Radio76008 radio;
    final AudioItem val$audioitem;

    Radio76008$15(Radio76008 radio, AudioItem audioitem) {
        this.radio = radio;
        val$audioitem = audioitem;
    }

    @Override
    public final void onResult(TrackInfoResult result) {
        Radio76008.access$3100(radio, val$audioitem, result);
    }

    @Override
    public final void onError(String s, int i3)
    {
        // Only these two codes keep the response text.
        if (i3 == -3 || i3 == -1)
        {
            // Overwrites any earlier text; other codes are ignored.
            radio.lastBadHtml = s;
        }
    }
}
