/*
 * Passes a loaded TrackInfo2 with its AudioItem to the radio through access$3100. On error it
 * keeps the message text in lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.pelsazo.Dubstep.Radio;

final class StreamInfoLoadCallback implements com.pelsazo.Dubstep.Radio.StreamInfoTask.LoadCallback
{
    final Radio76022 radio;
    final AudioItem item;

    StreamInfoLoadCallback(Radio76022 radio76022, AudioItem audioitem)
    {
        radio = radio76022;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        Radio76022.access$3100(radio, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
