/*
 * Passes callbacks from a StreamInfoFetcher load for one AudioItem on to a Radio76000 instance.
 * Stream info goes to Radio76000.access$3100 with the item, and status codes -1 and -3 store the
 * given HTML in radio.lastBadHtml.
 */
package com.pelsazo.Dubstep.Radio;

final class StreamInfoListener implements StreamInfoFetcher.LoadCallback
{
	final Radio76000 radio;
	final AudioItem item;

    StreamInfoListener(final Radio76000 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onStatus(final String lastBadHtml, final int statusCode)
    {
        // Only -1 and -3 store lastBadHtml; -2 and every other code leave the field as it was.
        switch (statusCode)
        {
            default:
            case -2:
            {
                break;
            }

            case -3:
            case -1:
            {
                radio.lastBadHtml = lastBadHtml;
                break;
            }
        }
    }

    @Override
    public final void onStreamInfo(final TrackInfo2 trackInfo)
    {
        Radio76000.access$3100(
        	radio, item, trackInfo);
    }

}
