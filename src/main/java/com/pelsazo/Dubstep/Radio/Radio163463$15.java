/*
 * Receives a StreamInfoTask result for one AudioItem: on success it passes the item and the info
 * to radio.showTrackInfo, and on error codes -3 or -1 it keeps the string in radio.lastBadHtml,
 * ignoring all other codes.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio163463$15 implements StreamInfoTask
.LoadCallback {
    final Radio163463 radio;
    final AudioItem item;

    Radio163463$15(Radio163463 radioParam, AudioItem itemParam)
    {
        radio = radioParam;
        item=itemParam;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2)
    {
        radio.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i != -3 && i != -1)
            return;
        else {
            radio.lastBadHtml = s;
            return;
        }
    }
}
