/*
 * Passes StreamInfoTask outcomes to the radio. A result is sent with its item to showTrackInfo,
 * and an error is only recorded.
 */
package com.pelsazo.Dubstep.Radio;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Radio163464	radio;
	final AudioItem			item;
	
	TrackInfoResultListener(Radio163464 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamStats streamInfo)
	{
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String rawData, int statusCode)
	{
		final Radio163464 local = radio;
		// Only status codes -3 and -1 keep the raw response in lastBadHtml; other errors are
		// ignored.
		if (statusCode == -3 || statusCode == -1)
			local.lastBadHtml = rawData;
	}
}
